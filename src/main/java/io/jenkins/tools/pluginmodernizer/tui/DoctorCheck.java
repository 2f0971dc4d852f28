package io.jenkins.tools.pluginmodernizer.tui;

/**
 * One check of the doctor tab.
 *
 * @param section group
 * @param name thing checked
 * @param value what it found
 * @param level severity, colors the row
 */
public record DoctorCheck(String section, String name, String value, Level level) {

    /** How the check turned out. */
    public enum Level {

        /** OK. */
        OK,

        /** Informational, no problem. */
        INFO,

        /** Worth a glance. */
        WARNING,

        /** Broken. */
        ERROR
    }

    /**
     * Data check constructor.
     *
     * @param value a null is rendered as {@code "not set"}
     */
    public DoctorCheck {
        // Runs before the fields are assigned, so value() is never null. The other components are
        // kept as given.
        value = value == null ? "not set" : value;
    }

    /**
     * A check which found what it wanted to.
     *
     * @param section group
     * @param name thing checked
     * @param value what it found
     * @return check success
     */
    public static DoctorCheck ok(String section, String name, String value) {
        // The four factories differ only in the level they set.
        return new DoctorCheck(section, name, value, Level.OK);
    }

    /**
     * An informational check.
     *
     * @param section group
     * @param name thing checked
     * @param value what it found
     * @return check info
     */
    public static DoctorCheck info(String section, String name, String value) {
        return new DoctorCheck(section, name, value, Level.INFO);
    }

    /**
     * A check worth a glance.
     *
     * @param section group
     * @param name thing checked
     * @param value what it found
     * @return check warning
     */
    public static DoctorCheck warning(String section, String name, String value) {
        return new DoctorCheck(section, name, value, Level.WARNING);
    }

    /**
     * A broken check.
     *
     * @param section group
     * @param name thing checked
     * @param value what it found
     * @return failed check
     */
    public static DoctorCheck error(String section, String name, String value) {
        return new DoctorCheck(section, name, value, Level.ERROR);
    }
}
