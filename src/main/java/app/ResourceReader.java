/*
 * Loads raw bytes or big-endian 16-bit values from a slice of a bundled resource, resolving the
 * name under /MBRC through GameLauncher.toResourcePath. Both methods skip offset bytes, read until
 * the buffer is full or the stream ends, and close the stream in a finally block whether or not
 * reading succeeds.
 */
package app;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
   static byte[] readBytes(String path, int offset, int count) throws IOException {
      // Reads until count bytes or the end of the resource; any unread tail stays zero.
      InputStream stream = "".getClass().getResourceAsStream(GameLauncher.toResourcePath(path));
      if(stream == null) {
         throw new IOException("Resource not found: " + path);
      }

      try {
         byte[] bytes = new byte[count];
         stream.skip((long)offset);
         int total = 0, read;
         while(total < count && (read = stream.read(bytes, total, count - total)) > 0) {
            total += read;
         }
         return bytes;
      } finally {
         stream.close();
      }
   }

   // reads big-endian 16-bit values
   static short[] readShorts(String path, int offset, int count) throws IOException {
      InputStream stream = "".getClass().getResourceAsStream(GameLauncher.toResourcePath(path));
      try {
         // count values need count << 1 bytes, e.g. 10 shorts read 20 bytes.
         byte[] bytes = new byte[count << 1];
         stream.skip((long)offset);
         int total = 0, read;
         while(total < count << 1 && (read = stream.read(bytes, total, (count << 1) - total)) > 0) {
            total += read;
         }
         short[] values = new short[count];

         for(int index = 0; index < count; ++index) {
            int byteIndex = index << 1;
            // The high byte comes first: bytes 0x12 and 0x34 give 0x1234, and results at or above
            // 0x8000 come out negative after the cast to short.
            values[index] = (short)((short)((bytes[byteIndex] & 255) << 8) + (short)(bytes[byteIndex + 1] & 255));
         }

         return values;
      } finally {
         stream.close();
      }
   }
}
