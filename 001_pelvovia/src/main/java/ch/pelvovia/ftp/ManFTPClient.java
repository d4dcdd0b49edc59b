package ch.pelvovia.ftp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The FTP client of the PDF export.
 */
public class ManFTPClient extends FTPClient {

  private static Log mLogger = LogFactory.getFactory().getInstance(ManFTPClient.class);

  /**
   * Connects to the host (host or host:port) and logs in.
   *
   * @return false after any failure, disconnected
   */
  public boolean connectAndLogin(String host, String user, String password)
      throws IOException {
    try {
      int colon = host.lastIndexOf(':');
      if (colon > 0) {
        connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
      } else {
        connect(host);
      }
      if (FTPReply.isPositiveCompletion(getReplyCode()) && login(user, password)) {
        return true;
      }
      mLogger.warn("connectAndLogin: refused by [" + host + "]: " + getReplyString());
    } catch (IOException | NumberFormatException exp) {
      mLogger.warn("connectAndLogin: failed for [" + host + "].", exp);
    }
    if (isConnected()) {
      disconnect();
    }
    return false;
  }

  /**
   * Switches the data connections to passive (the client connects) or active mode.
   */
  public void setPassiveMode(boolean passive) {
    if (passive) {
      enterLocalPassiveMode();
    } else {
      enterLocalActiveMode();
    }
  }

  /**
   * Transfers files as binary from now on.
   */
  public boolean binary() throws IOException {
    return setFileType(FTP.BINARY_FILE_TYPE);
  }

  /**
   * @return the names in the working directory
   */
  public List<String> listFileNames() throws IOException {
    String[] names = listNames();
    return (names == null) ? new ArrayList<String>() : Arrays.asList(names);
  }

}
