/*
 * Stand-in for the device's native codec library "ecodecs" (libecodecs.so), which
 * com.zalletia.escreen.ScreenCap loads before "escreenst". On the phone it held the image
 * codecs of the capture library; here the capture stand-in (escreenst.c) carries its own small
 * JPEG writer and needs nothing from this library, so it only has to exist and load.
 */

/* Version of this stand-in, so the library is not empty. */
int ecodecs_version(void)
{
	return 1;
}
