/*
 * Checked exception TimingRecord throws for a type other than READ or WRITE.
 */
package kqml;

class TimingRecordException extends Exception {

    public TimingRecordException() {
        super();
    }

    public TimingRecordException(String s) {
        super(s);
    }
}
