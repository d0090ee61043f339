/*
 * Holds one import's outcome; summary builds a one-line Japanese status text, adding crossing and
 * school rejections together.
 */
package jp.dorrano.crossingsafetyalert

data class ImportReport(
    val dataVersion: String,
    val crossingRegistered: Int,
    val crossingRejected: Int,
    val schoolRegistered: Int,
    val schoolRejected: Int,
    val coordinateErrors: Int,
) {
    fun summary(): String =
        "データv${dataVersion}：横断歩道 ${crossingRegistered} 件、学校 ${schoolRegistered} 件、" +
            "座標エラー ${coordinateErrors} 件、不正行 ${crossingRejected + schoolRejected} 件"
}
