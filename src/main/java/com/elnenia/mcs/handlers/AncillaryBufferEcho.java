/*
 * Test function that takes the S2Request stored on the exchange under "s2Request" and echoes its
 * input files back in little-endian form. The response holds the ancillary file's record, then an
 * int count of aux files (0 when the array is null), then one record per aux file in array order.
 * A single flush at the end pushes the whole response out.
 */
package com.elnenia.mcs.handlers;

import com.google.common.io.LittleEndianDataOutputStream;
import com.elnenia.mcs.Function;
import com.elnenia.mcs.InputChannel;
import com.elnenia.mcs.Rowdat;
import com.elnenia.mcs.S2Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Function(name = "ancillaryBufferEcho", test = true)
public class AncillaryBufferEcho implements HttpHandler {

  public void handle(HttpExchange exchange) throws IOException {
    S2Request request = (S2Request)exchange.getAttribute("s2Request");
    LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(exchange.getResponseBody());
    InputChannel ancillaryChannel = request.getAncillaryFileChannel();
    InputChannel[] auxChannels = request.getAuxFileChannels();
    echoFileChannel(out, ancillaryChannel);
    int numAuxFiles = auxChannels != null ? auxChannels.length : 0;
    out.writeInt(numAuxFiles);
    if (auxChannels != null) {
      for (int i = 0; i < auxChannels.length; ++i) {
        echoFileChannel(out, auxChannels[i]);
      }
    }
    out.flush();
  }

  /**
   * A present channel writes its content as a string through Rowdat.writeStringWithNullIndicator,
   * followed by a long byte count. An absent channel writes a byte 1 followed by -1 as the count.
   * The file is read with one read call into an array sized to the file, and the bytes are decoded
   * with the platform default charset.
   */
  private void echoFileChannel(LittleEndianDataOutputStream out, InputChannel inputChannel) throws IOException {
    String contentStr;
    if (inputChannel != null) {
      FileChannel fileChannel = inputChannel.getChannel();
      int fileSize = (int)fileChannel.size();
      byte[] content = new byte[fileSize];
      ByteBuffer buffer = ByteBuffer.wrap(content);
      // Rewinds the channel so the echo starts at byte 0 even if the channel was read earlier.
      fileChannel.position(0);
      int bytesRead = fileChannel.read(buffer);
      contentStr = new String(content, 0, bytesRead);
      Rowdat.writeStringWithNullIndicator(out, contentStr);
      out.writeLong(bytesRead);
    } else {
      out.writeByte(1);
      out.writeLong(-1);
    }
  }
}
