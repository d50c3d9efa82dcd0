/* Stand-in for the native PJSUA2 library: empty, so that System.loadLibrary("pjsua2") succeeds.
 * The binding's classes are the Kotlin stand-in beside this file. */
void pjsua2_stand_in(void) {}
