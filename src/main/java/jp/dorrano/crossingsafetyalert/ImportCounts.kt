/*
 * Tallies accepted and rejected crossing and school rows during an import and turns them into an
 * ImportReport.
 */
package jp.dorrano.crossingsafetyalert

internal class ImportCounts {
    var crossingRegistered = 0
    var crossingRejected = 0
    var schoolRegistered = 0
    var schoolRejected = 0
    var coordinateErrors = 0

    fun rejectCrossing() {
        crossingRejected++
    }

    fun rejectSchool() {
        schoolRejected++
    }

    /**
     * The row lands in both totals, so the report's rejected rows include coordinate errors.
     */
    fun invalidCrossingCoordinates() {
        crossingRejected++
        coordinateErrors++
    }

    fun invalidSchoolCoordinates() {
        schoolRejected++
        coordinateErrors++
    }

    fun toReport(version: String) = ImportReport(
        version,
        crossingRegistered,
        crossingRejected,
        schoolRegistered,
        schoolRejected,
        coordinateErrors,
    )
}
