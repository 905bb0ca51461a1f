package nl.belrono;

/**
 * The RRULE day codes. getValue() gives the Joda day of week, Monday 1 through Sunday 7.
 */
public enum ByDay {
    MO(1), TU(2), WE(3), TH(4), FR(5), SA(6), SU(7);

    private final int value;

    ByDay(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
