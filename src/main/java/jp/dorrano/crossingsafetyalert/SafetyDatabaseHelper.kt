/*
 * Loads crossing and school coordinates from two CSV files into SQLite and answers radius queries
 * against them. importCsvIfNeeded first looks for a stored import report for the requested data
 * version and returns it if found. Otherwise, in one transaction, it empties all three tables,
 * feeds crossings.csv and then schools.csv through importPoints, and stores the resulting counts
 * as the report. The radius queries read every row and keep those whose haversine distance from
 * the given point is within the radius, so they find nothing until an import has run.
 */
package jp.dorrano.crossingsafetyalert

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Reader
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Distances scale linearly with this radius, and one degree of latitude spans 2πR/360 ≈ 111,195 m.
 */
private const val EARTH_RADIUS_METERS = 6_371_008.8

/** The great-circle distance between two points, in metres. */
fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    // This is the haversine term, which lies in 0..1; for two points 0.001° of latitude apart on
    // the same meridian, dLat ≈ 1.745e-5 rad and dLon = 0, so a ≈ (8.73e-6)².
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    // asin(sqrt(a)) is half the central angle, so the 0.001° example gives 2 × 6,371,008.8 ×
    // 8.73e-6 ≈ 111.2 m.
    return 2 * EARTH_RADIUS_METERS * asin(sqrt(a))
}

/** The smallest angle between two bearings, 0 to 180 degrees, whether given from 0 to 360 or -180 to 180. */
fun angleDifference(a: Float, b: Float): Float {
    // Examples: (350, 10) gives 340, which folds to 20; (350, -10) gives 360 % 360 = 0; and (10,
    // -170) gives exactly 180, which is kept.
    val difference = abs(a - b) % 360f
    return if (difference > 180f) 360f - difference else difference
}

class SafetyDatabaseHelper(private val context: Context) :
    SQLiteOpenHelper(context, "crossing_safety.db", null, 1) {
    companion object {
        /** The bundled CSV data's version, stored with its import report. */
        const val DATA_VERSION = "1"
        private const val CROSSINGS = "crossings"
        private const val SCHOOLS = "schools"
        private const val IMPORT_REPORT = "import_report"
    }

    override fun onCreate(db: SQLiteDatabase) {
        for (table in listOf(CROSSINGS, SCHOOLS)) {
            // id is neither unique nor indexed, so duplicate ids become separate rows and every
            // query scans the whole table.
            db.execSQL("CREATE TABLE $table (id TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL)")
        }
        // Because data_version is the primary key, each version can have at most one report row.
        db.execSQL(
            "CREATE TABLE $IMPORT_REPORT (data_version TEXT PRIMARY KEY, crossing_registered INTEGER, " +
                "crossing_rejected INTEGER, school_registered INTEGER, school_rejected INTEGER, coordinate_errors INTEGER)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Once DATA_VERSION has been imported, later calls return the stored report and never open the
     * assets.
     */
    fun importBundledCsvIfNeeded(): ImportReport =
        importCsvIfNeeded(DATA_VERSION) { name -> context.assets.open(name).reader() }

    /**
     * Imports crossings.csv and schools.csv, as [open] gives them, unless [version] is imported already.
     * A malformed row throws IllegalArgumentException, and the transaction leaves nothing imported.
     */
    internal fun importCsvIfNeeded(version: String, open: (String) -> Reader): ImportReport {
        // An early return here skips the transaction, so the readers from open are never
        // requested.
        storedReport(version)?.let { return it }
        val counts = ImportCounts()
        val db = writableDatabase
        db.beginTransaction()
        try {
            // All tables, including the report table, are emptied inside the transaction, so at
            // most one data set and one report remain, and a failed import leaves the old rows in
            // place.
            listOf(CROSSINGS, SCHOOLS, IMPORT_REPORT).forEach { db.delete(it, null, null) }
            importPoints(db, CROSSINGS, open("crossings.csv"), counts::rejectCrossing, counts::invalidCrossingCoordinates) {
                counts.crossingRegistered++
            }
            importPoints(db, SCHOOLS, open("schools.csv"), counts::rejectSchool, counts::invalidSchoolCoordinates) {
                counts.schoolRegistered++
            }
            // The report is built only after both files have been read, so its counts cover
            // crossings and schools together.
            val report = counts.toReport(version)
            db.insertOrThrow(IMPORT_REPORT, null, ContentValues().apply {
                put("data_version", version)
                put("crossing_registered", report.crossingRegistered)
                put("crossing_rejected", report.crossingRejected)
                put("school_registered", report.schoolRegistered)
                put("school_rejected", report.schoolRejected)
                put("coordinate_errors", report.coordinateErrors)
            })
            // An exception anywhere above skips this call, so endTransaction rolls back the
            // deletes and every insert.
            db.setTransactionSuccessful()
            return report
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The columns are read in the same order the ImportReport constructor takes its counts.
     */
    private fun storedReport(version: String): ImportReport? = readableDatabase.rawQuery(
        "SELECT crossing_registered, crossing_rejected, school_registered, school_rejected, coordinate_errors " +
            "FROM $IMPORT_REPORT WHERE data_version = ?",
        arrayOf(version),
    ).use { c ->
        if (c.moveToFirst()) ImportReport(version, c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4)) else null
    }

    /** Each line after the header is id (a school's name), latitude, longitude. */
    private fun importPoints(
        db: SQLiteDatabase,
        table: String,
        csv: Reader,
        reject: () -> Unit,
        invalidCoordinates: () -> Unit,
        register: () -> Unit,
    ) = csv.useLines { lines ->
        for (line in lines.drop(1)) {
            // A quoted field may contain a comma, as in "School, East", and is still counted as
            // one field.
            val fields = Csv.parse(line)
            // Rows with the wrong field count, including blank lines, are counted through reject
            // before their coordinates are examined.
            if (fields.size != 3) {
                reject()
                continue
            }
            val latitude = fields[1].toDoubleOrNull()
            val longitude = fields[2].toDoubleOrNull()
            // The bounds are inclusive, so 90 and -180 are accepted, while a latitude of 91, a
            // longitude of 181, or a non-number goes to invalidCoordinates.
            if (latitude == null || longitude == null || latitude !in -90.0..90.0 || longitude !in -180.0..180.0) {
                invalidCoordinates()
                continue
            }
            // insertOrThrow turns a failed insert into an exception, which aborts the whole
            // import.
            db.insertOrThrow(table, null, ContentValues().apply {
                put("id", fields[0])
                put("latitude", latitude)
                put("longitude", longitude)
            })
            register()
        }
    }

    fun crossingsNear(latitude: Double, longitude: Double, radiusMeters: Double): List<Crossing> =
        pointsNear(CROSSINGS, latitude, longitude, radiusMeters)

    /**
     * The full list of matching schools is built even though only its emptiness is used.
     */
    fun schoolExistsNear(latitude: Double, longitude: Double, radiusMeters: Double): Boolean =
        pointsNear(SCHOOLS, latitude, longitude, radiusMeters).isNotEmpty()

    /** Schools are read as [Crossing] too, with their name as id. */
    private fun pointsNear(table: String, latitude: Double, longitude: Double, radiusMeters: Double): List<Crossing> =
        readableDatabase.rawQuery("SELECT id, latitude, longitude FROM $table", null).use { c ->
            generateSequence { if (c.moveToNext()) Crossing(c.getString(0), c.getDouble(1), c.getDouble(2)) else null }
                .filter { distanceMeters(latitude, longitude, it.latitude, it.longitude) <= radiusMeters }
                .toList()
        }
}
