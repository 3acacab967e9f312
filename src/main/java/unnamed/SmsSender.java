/*
 * Sends one SMS text on its own thread; the caller starts it with send() and polls done, then
 * reads success.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread
{
  public volatile boolean done = false;
  public volatile boolean success = false;
  
  private final String url;
  private final String text;

  public SmsSender(String address, String text)
  {
    this.url = "sms://" + address;
    this.text = text;
  }

  public final void send()
  {
    start();
  }

  public final void run()
  {
    boolean status = true;
    MessageConnection conn = null;
    try
    {
      conn = (MessageConnection) Connector.open(url);
      TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setAddress(url);
      message.setPayloadText(text);
      conn.send(message);
      
    }
    catch (Throwable e)
    {
      // Any Throwable, including a failed cast of the opened connection, counts as a failed send.
      status = false;
    }

    if (conn != null) 
      try { conn.close(); } 
      catch (IOException ioe) {}

    // Success is written before done, so a caller that sees done as true also reads the final
    // result.
    success = status;
    done = true;
  }
}
