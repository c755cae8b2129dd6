/*
 * Runs a TCP connection that frames traffic as FLAP packets: a '*' marker, a channel byte, a
 * 16-bit sequence number and a 16-bit length, then the payload. The constructor opens the socket.
 * signOn sends the "FLAPON" greeting and starts this thread, whose loop reads frames and hands
 * each payload and its channel to the controller. Sending is synchronized, so the shared sequence
 * counter and output stream are used by one caller at a time. disconnect clears the stream fields,
 * which ends the read loop quietly, and closes the socket.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class FlapConnection extends Thread {
  private DataInputStream input;
  private Socket socket;
  private DataOutputStream output;
  private TIC controller;
  /**
   * Outgoing sequence number. It starts at a random value from 0 to 65534 and wraps to 16 bits
   * after each frame.
   */
  private int sequence;

  public FlapConnection(TIC controller, String server, int port) {
    sequence=(int)Math.floor(Math.random()*65535);
    this.controller=controller;

    try {
      socket=new Socket(server,port);

      input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      output= new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    } catch (Exception e) {
      // A failed connect leaves input null, so signOn returns false.
      socket=null;
      input=null;
      e.printStackTrace();
    }
  }

  public boolean signOn() {
    if (input == null) { return false; }
    try {
      output.writeBytes("FLAPON\r\n\r\n");
      output.flush();
      // Reading starts only after the greeting has been flushed.
      start();
      Thread.yield();
    } catch (Exception e) {
      try { socket.close(); } catch (Exception ce) { ce.printStackTrace(); }
      socket=null;
      input=null;
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public void run() {
    try {
      // An exception while input is still set is reported to the controller as channel -1 with
      // null data. One caused by disconnect is not reported, because disconnect has already
      // cleared input.
      while(input!=null) { readFlap(); }
    } catch (Exception e) { e.printStackTrace(); if (input!=null) { controller.handleServerMessage(-1,null); } }
  }

  private void readFlap() throws IOException {
    byte initByte=input.readByte();
    if (initByte!='*') {
      throw new IOException("Got wrong start marker:"+(char)initByte);
    }
    // Masked to 0..255 because readByte is signed.
    int channel=0xFF & (input.readByte());
    int seq=input.readUnsignedShort();
    int length=input.readUnsignedShort();
    if (controller.debug) {
      System.out.println("Received Flap "+channel+" "+seq+" "+length);
    }
    byte[] data=null;
    // A zero-length frame passes null data rather than an empty array.
    if (length > 0) {
      data=new byte[length];
      input.readFully(data);
      if (controller.debug) {
        TIC.dumpBytes(data);
      }
    }
    if (channel==5) { // keep-alive, not passed on
      return;
    }
    try {
      // Handler exceptions are caught, so one bad message does not end the read loop.
      controller.handleServerMessage(channel,data);
    } catch (Exception e) { e.printStackTrace(); }
  }

  public synchronized void sendFlap(int channel,byte[] data) {
    if (controller.debug) {
      System.out.println("Sending Flap: "+channel+" "+sequence+" "+((data!=null)? data.length : 0));
      if (data!=null) { TIC.dumpBytes(data); }
      System.out.flush();
    }
    try {
      int buflen=0;
      if (data!=null) { buflen+=data.length; }

      output.writeByte('*');
      output.writeByte(channel);
      output.writeShort(sequence);
      // Addition binds tighter than &, so 65535 becomes 0.
      sequence=sequence+1 & 0xffff;
      output.writeShort(buflen);
      if (data!=null) {
        output.write(data);
      }
      output.flush();
    } catch (Exception e) { e.printStackTrace(); }
  }
    
  /**
   * Writes the low byte of each character plus a 0 terminator, sent on channel 2.
   */
  public void sendNullTerminated(String data) {
    try {
      ByteArrayOutputStream buffer=new ByteArrayOutputStream();

      DataOutputStream out=new DataOutputStream(buffer);
      out.writeBytes(data);
      out.write(0);
      sendFlap(0x02,buffer.toByteArray());
    } catch (Exception e) { e.printStackTrace(); }
  }

  public void disconnect() {
    // Local copies let the fields be cleared first, so the reader thread sees input as null and
    // does not report the close as an error.
    Socket socket=this.socket;
    InputStream input=this.input;
    OutputStream output=this.output;
    this.socket=null;
    this.input=null;
    this.output=null;
    stop();
    // Closing the socket also closes its streams, so the separate stream close runs only when
    // there is no socket.
    if (socket!=null) {
      try { socket.close(); } catch (Exception e) { e.printStackTrace(); }
      return;
    }
    if (input!=null) {
      try { input.close(); output.close(); } catch (Exception e) { e.printStackTrace(); }
      return;
    }
  }
}
