/*
 * Checks, without any server, the rules the engine and call history rest on: the call log's cap
 * and order, recovery from a broken contacts file, digit-based number matching and name lookup,
 * caller-name tag parsing, tel and callto links, ringtone URIs and the back-off of outcome asks.
 * Each store test works in its own fresh temporary directory, so no file carries over between
 * tests.
 */
package ca.ls3.softphone.core

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The rules that the engine's jobs and the call history rest on. */
class CallRulesTest {
    /**
     * Only the number and the time vary between entries, since those are all these rules look at;
     * the other constructor values stay fixed.
     */
    private fun entry(number: String, at: Long) = CallLogEntry(at, "in", "", number, true, 1)
    private fun tempDir(): File = Files.createTempDirectory("rules").toFile()

    @Test
    fun `the call log keeps the newest 500, newest first`() {
        val store = CallLogStore(tempDir())
        // Entry "n" is stamped 1000 - n, so times run from 999 for "1" down to 500 for "500";
        // adding "new" at 2000 makes 501 entries, and the store is expected to drop the oldest,
        // "500", leaving "499" last.
        store.replaceAll((1..500L).map { entry("$it", 1000 - it) })
        store.add(entry("new", 2000))
        val all = store.all()
        assertEquals(500, all.size)
        assertEquals("new", all.first().number)
        assertEquals("499", all.last().number)
    }

    @Test
    fun `an unreadable contacts file reads as empty and is kept aside`() {
        val dir = tempDir()
        // A file that isn't JSON is expected to read as an empty list, set lastError, and be
        // copied verbatim to contacts.broken.json.
        File(dir, "contacts.json").writeText("{not json")
        val store = ContactStore(dir)
        assertEquals(emptyList(), store.all())
        assertNotNull(store.lastError)
        assertEquals("{not json", File(dir, "contacts.broken.json").readText())
        // Saved out of order, the contacts come back sorted by name.
        store.save(listOf(Contact("bob", "2"), Contact("Alice", "1")))
        assertEquals(listOf("Alice", "bob"), store.all().map { it.name })
    }

    @Test
    fun `numbers match on their trailing digits and names come from contacts`() {
        // Both sides have at least seven digits (11 and 10), so the last min(11, 10, 10) = 10 are
        // compared and the leading country digit is ignored.
        assertTrue(sameNumber("+1 (555) 010-0199", "5550100199"))
        // Three digits against four: not equal and too short for the trailing match, so no match.
        assertFalse(sameNumber("350", "1350"))
        assertFalse(sameNumber("abc", "abc"))
        // The blank name matches "350" exactly but counts as absent, so nameFor gives null.
        val contacts = listOf(Contact(" ", "350"), Contact("Ann", "+15550100199"))
        assertEquals("Ann", contacts.nameFor("555-010-0199"))
        assertNull(contacts.nameFor("350"))
    }

    @Test
    fun `queue and company tags are split off the caller name`() {
        assertEquals(Triple("Sales", "Acme", "Front Desk"), parseQueueTag("[Sales][Acme] Front Desk"))
        assertEquals(Triple(null, "VIP", "Bob"), parseQueueTag("[][VIP] Bob"))
        assertEquals(Triple("A", "B", "[C] Bob"), parseQueueTag("[A][B][C] Bob"))
        assertEquals(Triple(null, null, "[Open Bob"), parseQueueTag("[Open Bob"))
    }

    @Test
    fun `tel and callto links give a dialable number`() {
        // The expected results show the link's formatting and ";ext" part dropped, callto's
        // percent-encoding decoded, other schemes refused and a link with no digits refused.
        assertEquals("+15550100199", PhoneLink.number("tel:+1 (555) 010-0199;ext=2"))
        assertEquals("+1", PhoneLink.number("callto://%2B1"))
        assertNull(PhoneLink.number("mailto:a@b"))
        assertNull(PhoneLink.number("tel:*#"))
    }

    @Test
    fun `ringtone URIs resolve to built-ins, the default or a custom sound`() {
        // A missing URI or an unknown built-in falls back to DEFAULT_ID; a content URI is custom
        // and gives no built-in id, and its label is the given title or "Custom sound".
        assertEquals("harp", Ringtones.builtInId(Ringtones.uriFor("harp")))
        assertEquals(Ringtones.DEFAULT_ID, Ringtones.builtInId(null))
        assertEquals(Ringtones.DEFAULT_ID, Ringtones.builtInId("builtin:gone"))
        assertNull(Ringtones.builtInId("content://sound/1"))
        assertEquals("Ring.mp3", Ringtones.labelFor("content://sound/1", "Ring.mp3"))
        assertEquals("Custom sound", Ringtones.labelFor("content://sound/1", null))
    }

    @Test
    fun `outcome asks back off fourfold, stop at the cap and re-ask on open`() {
        // With one ask per pass, "2" is asked at 0 and "1" at 1; "2" is next due 10 ms later at
        // 10, then 40 ms after that at 50, and after three asks it stops until an open re-asks it
        // at 10005.
        val asks = OutcomeAsks(firstGapMs = 10, maxAsks = 3, perPass = 1, openGapMs = 5)
        val one = listOf(entry("2", 2))
        assertEquals(listOf("2"), asks.due(listOf(entry("1", 1), entry("2", 2)), now = 0).map { it.number })
        assertEquals(listOf("1"), asks.due(listOf(entry("1", 1), entry("2", 2)), now = 1).map { it.number })
        assertEquals(emptyList(), asks.due(one, now = 9))
        assertEquals(one, asks.due(one, now = 10))
        assertEquals(emptyList(), asks.due(one, now = 49))
        assertEquals(one, asks.due(one, now = 50))
        assertEquals(emptyList(), asks.due(one, now = 10_000))
        assertEquals(one, asks.due(one, now = 10_005, opened = true))
        // One millisecond after its re-ask on open, "2" is not asked again, while "1", last asked
        // at 1, still is.
        assertEquals(emptyList(), asks.due(one, now = 10_006, opened = true))
        assertEquals(listOf("1"), asks.due(listOf(entry("1", 1)), now = 10_007, opened = true).map { it.number })
    }
}
