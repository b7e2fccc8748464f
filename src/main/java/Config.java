// Build-time settings.
interface Config
{
    /**
     * Tracing stays off while this is false.
     */
    static final boolean traceEnabled = false;
}
