/*
 * Sorts DriveRecording values by their startedAt field.
 */
package app.evrolin.drive

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders recordings by `startedAt`, descending.
class DescendingByStartedAt : Comparator<DriveRecording> {
    /**
     * Putting b before a reverses the order; startedAt is compared as text, so the result matches
     * time order only where those strings sort that way.
     */
    override fun compare(
        a: DriveRecording,
        b: DriveRecording,
    ): Int = compareValues(b.startedAt, a.startedAt)
}
