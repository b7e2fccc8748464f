/**
 * Two constant step sequences, the second the first reversed.
 */
interface StepTables
{
    static final int ascendingSteps[] = {
        7, 9, 13, 15
    };
    static final int descendingSteps[] = {
        15, 13, 9, 7
    };
}
