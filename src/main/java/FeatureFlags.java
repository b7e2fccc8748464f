/**
 * Constant switches: debug output off, trace copied from Config.
 */
interface FeatureFlags
{
    static final boolean debugEnabled = initDebugEnabled();
    static final boolean traceEnabled = Config.traceEnabled;

    static boolean initDebugEnabled()
    {
        return false;
    }
}
