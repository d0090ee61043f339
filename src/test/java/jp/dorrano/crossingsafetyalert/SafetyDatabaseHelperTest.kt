/*
 * Checks the CSV import counts, the version check that skips a repeat import, rollback on a
 * malformed row, the radius queries, and angleDifference. The import helper serves both files from
 * in-memory strings under the version "test".
 */
package jp.dorrano.crossingsafetyalert

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SafetyDatabaseHelperTest {
    private val database = SafetyDatabaseHelper(RuntimeEnvironment.getApplication())

    private fun import(crossings: String, schools: String = "name,latitude,longitude\n") =
        database.importCsvIfNeeded("test") { mapOf("crossings.csv" to crossings, "schools.csv" to schools).getValue(it).reader() }

    @Test
    fun `rows without three fields are rejected, bad coordinates counted, and a later call imports nothing again`() {
        val report = import(
            "id,latitude,longitude\nA,35.7,139.6\nB,35.7\nC,north,139.6\nD,91,139.6\n",
            "name,latitude,longitude\n\"School, East\",35.7,139.6\nS,35.7,181\n",
        )

        // The expected numbers count a coordinate error as a rejection too: crossings B, C and D
        // give 3 rejected, and C, D and school S give the 3 coordinate errors.
        assertEquals(ImportReport("test", 1, 3, 1, 1, 3), report)
        // The reader factory fails if it is called, which proves the stored report is returned
        // without reading any files.
        assertEquals(report, database.importCsvIfNeeded("test") { error("imported again") })
        assertEquals(listOf(Crossing("A", 35.7, 139.6)), database.crossingsNear(35.7, 139.6, 1.0))
    }

    @Test
    fun `a malformed row aborts the whole import`() {
        assertThrows(IllegalArgumentException::class.java) {
            import("id,latitude,longitude\nA,35.7,139.6\n\"B,35.7,139.6\n", "name,latitude,longitude\nS,35.7,139.6\n")
        }

        assertEquals(emptyList<Crossing>(), database.crossingsNear(35.7, 139.6, 1_000.0))
        assertFalse(database.schoolExistsNear(35.7, 139.6, 1_000.0))
    }

    @Test
    fun `the radius queries keep only points within the distance`() {
        database.importBundledCsvIfNeeded()

        // A radius of 50 m around C001's own position finds only C001.
        assertEquals(listOf("C001"), database.crossingsNear(35.70010, 139.60010, 50.0).map { it.id })
        assertEquals(listOf("C001", "C002"), database.crossingsNear(35.70080, 139.60100, 200.0).map { it.id })
        // 中央小学校 lies 86 m from C001 and 156 m from C002.
        assertTrue(database.schoolExistsNear(35.70010, 139.60010, 150.0))
        assertFalse(database.schoolExistsNear(35.70150, 139.60200, 150.0))
    }

    @Test
    fun `angleDifference takes the short way across north`() {
        assertEquals(20f, angleDifference(350f, 10f))
        assertEquals(0f, angleDifference(350f, -10f))
        assertEquals(180f, angleDifference(10f, -170f))
    }
}
