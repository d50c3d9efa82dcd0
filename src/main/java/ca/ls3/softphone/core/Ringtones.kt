package ca.ls3.softphone.core

/**
 * Ringtone sound catalog: ids, labels and descriptions of the built-in
 * tones, plus lookup of a selection by URI.
 *
 * Built-ins are identified by a `builtin:<id>` URI so they can be stored
 * as plain strings alongside custom sound URIs.
 */
object Ringtones {
  const val PREFIX = "builtin:"
  const val DEFAULT_ID = "classic"

  data class Tone(
    val id: String,
    val label: String,
    val description: String,
    val gapSeconds: Double,
  )

  val builtIn: List<Tone> = listOf(
    // Normal — the everyday telephone-style rings.
    Tone("bell", "Phone bell",
      "Normal · a real telephone bell, rings twice", 1.6),
    Tone("trill", "Office trill", "Normal · the electronic trill of a desk phone", 1.4),
    Tone("digital", "Digital", "Normal · a bright modern handset ring", 1.2),
    // Soft — melodic, pleasant rather than jarring.
    Tone("harp", "Harp", "Soft · four rising harp notes", 1.4),
    Tone("glass", "Glass", "Soft · three gentle glass taps", 1.2),
    Tone("breeze", "Breeze", "Soft · a slow two-note swell", 1.4),
    Tone("classic", "Classic", "The traditional telephone ring", 4.0),
    Tone("ascent", "Ascent", "Rising arpeggio, bright and quick", 1.4),
    Tone("marimba", "Marimba", "Wooden and warm", 1.3),
    Tone("chime", "Chime", "Two struck bells, long tail", 1.6),
    Tone("pulse", "Pulse", "Three crisp blips, most urgent", 1.5),
    Tone("calm", "Calm", "A slow swell, least startling", 1.8),
  )

  /**
   * Throws if no built-in has DEFAULT_ID, so the "classic" entry must stay in the list.
   */
  val default: Tone get() = builtIn.first { it.id == DEFAULT_ID }

  /**
   * For any id in builtIn, builtInId(uriFor(id)) returns that same id.
   */
  fun uriFor(id: String) = "$PREFIX$id"

  /**
   * The built-in id [uri] selects: the default id for a null URI or an
   * unknown built-in id, and `null` for any non-builtin URI.
   */
  fun builtInId(uri: String?): String? {
    // A null URI means nothing has been chosen yet, so it selects the default tone.
    val id = uri ?: return DEFAULT_ID
    if (!id.startsWith(PREFIX)) return null
    val candidate = id.removePrefix(PREFIX)
    // A builtin URI with an unknown id, such as "builtin:gone", falls back to the default rather
    // than null. So a tone removed from the list still resolves.
    return candidate.takeIf { builtIn.any { t -> t.id == it } } ?: DEFAULT_ID
  }

  /**
   * The [Tone] a selector URI refers to, or `null` if it isn't a
   * built-in (see [builtInId]).
   */
  fun toneFor(uri: String?): Tone? = builtInId(uri)?.let { id -> builtIn.find { it.id == id } }

  /**
   * The display label for a ringtone selection: the built-in tone's label,
   * else [storedName], else "Custom sound".
   */
  fun labelFor(uri: String?, storedName: String?): String =
    toneFor(uri)?.label ?: storedName ?: "Custom sound"
}
