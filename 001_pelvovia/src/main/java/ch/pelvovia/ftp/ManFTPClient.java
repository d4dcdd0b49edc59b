package ch.pelvovia.ftp;

import java.io.IOException;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The FTP client of the PDF export.
 */
public class ManFTPClient extends FTPClient {

  /**
   * Connects to the host (host or host:port) and logs in.
   *
   * @return false after any failure, disconnected
   */
  public boolean connectAndLogin(String host, String user, String password)
      throws IOException {
    throw new UnsupportedOperationException("J12 external publication and PDF upload by FTP");
  }

  public void setPassiveMode(boolean passive) {
    throw new UnsupportedOperationException("J12 external publication and PDF upload by FTP");
  }

  public boolean binary() {
    throw new UnsupportedOperationException("J12 external publication and PDF upload by FTP");
  }

  /**
   * @return the names in the working directory
   */
  public List<String> listFileNames() {
    throw new UnsupportedOperationException("J12 external publication and PDF upload by FTP");
  }

}
