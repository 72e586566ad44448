/*
 * Holds one catalogue entry as five strings plus a favourite flag that exists only in memory.
 */
package guns.collapsar.board.data

/**
 * One catalogue entry of assets/shrimp.json, read by Gson: title (z68pusd4), description
 * (z68pusi1), image (z68pusf2) and pack (z68pust3) under assets/trump/, and its key in the
 * "LikeHolder" preferences (z68pusWn).
 */
data class ModMcpack(
    val z68pusd4: String,
    val z68pusi1: String,
    val z68pusf2: String,
    val z68pust3: String,
    val z68pusWn: String
) {
    /**
     * It is declared in the body, so equals, hashCode and toString leave it out, and copy resets
     * it to false.
     */
    var isFavorite = false
}
