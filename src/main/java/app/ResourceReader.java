package app;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
   static byte[] readBytes(String path, int offset, int count) throws IOException {
      // A single read call may return fewer than count bytes; any unread tail stays zero.
      InputStream stream = "".getClass().getResourceAsStream(GameLauncher.toResourcePath(path));
      byte[] bytes = new byte[count];
      stream.skip((long)offset);
      stream.read(bytes, 0, count);
      return bytes;
   }

   // reads big-endian 16-bit values
   static short[] readShorts(String path, int offset, int count) throws IOException {
      InputStream stream = "".getClass().getResourceAsStream(GameLauncher.toResourcePath(path));
      byte[] bytes = new byte[count << 1];
      stream.skip((long)offset);
      stream.read(bytes, 0, count << 1);
      short[] values = new short[count];

      for(int index = 0; index < count; ++index) {
         int byteIndex = index << 1;
         // Each pair is high byte then low byte, so 0x01 0x02 gives 258.
         values[index] = (short)((short)((bytes[byteIndex] & 255) << 8) + (short)(bytes[byteIndex + 1] & 255));
      }

      return values;
   }
}
