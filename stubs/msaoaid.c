/* Stand-in for the MSA OAID SDK's native libraries (a device service, not served): the build makes
   libmsaoaidsec.so and libmsaoaidauth.so from this file so that OaidPlugin's System.loadLibrary calls
   succeed. They hold no native methods. */
int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
