/*
 * Stand-in for the CMCC billing SDK's native library megjb (stubs/, not the real library): the
 * build compiles it into libmegjb.so so that System.loadLibrary("megjb") finds a library to load.
 * Nothing in the SDK calls into it.
 */
int megjb_stand_in(void)
{
    return 0;
}
