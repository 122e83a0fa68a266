/*
 * Events handleEvent delivers: end of run, fatal and critical errors.
 */
package unnamed;

public enum SystemMessage {
    MSG_DEF_END,
    MSG_DEF_FATAL_ERROR,
    MSG_DEF_CRITICAL_ERROR
}
