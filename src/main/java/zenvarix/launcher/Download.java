package zenvarix.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Observable;

import zenvarix.Platform;
import zenvarix.util.FileUtil;

public class Download extends Observable implements Runnable {
	// Max size of download buffer.
    private static final int MAX_BUFFER_SIZE = 1024*1024; 
	
    // These are the status names.
    public enum Status {
      DOWNLOADING,PAUSED,COMPLETE, CANCELLED, ERROR, STALLED, VERIFIED;
    };

    private URL url; // download URL
    private long size; // size of download in bytes
    private long downloaded; // number of bytes downloaded
    private Status status; // current status of download
    private float datarate;
    
    private String title;

    private String statusMessage = "";

    private File downloadFolder;
    
    private boolean verifyWanted=false;
    // Constructor for Download.
    public Download(String title, File folder, URL url, boolean verify) {
      this.title =  title;
      this.downloadFolder = folder;
      this.url = url;
      size = -1;
      downloaded = 0;
      status = Status.DOWNLOADING;
      verifyWanted = verify;
    }

    // Get this download's URL.
    public String getUrl() {
      return url.toString();
    }

    public String getTitle() {
        return title;
      }

    	
    // Get this download's size.
    public long getSize() {
      return size;
    }

    // Get the number of bytes downloaded so far.
    public long getDownloaded() {
      return downloaded;
    }

    // Get this download's progress.
    public float getProgress() {
      return ((float) downloaded / size) * 100;
    }

    // Get this download's data rate in bytes per second.
    public float getDatarate() {
      return datarate;
    }

    // Get the estimated remaining time in seconds.
    public float getTimeRemaining() {
      return (size-downloaded) / datarate;
    }

    public String getProgressString() {
        switch (status) {
          case DOWNLOADING:
            return "Downloading "+title;
          case CANCELLED:
            return "Cancelled "+title;
          case PAUSED:
            return "Paused "+title;
          case STALLED:
            return "Stalled "+title;
          case ERROR:
            return "Failed to download "+title;
          case COMPLETE:
            return "Download "+title+" finished";
          case VERIFIED:
            return "Download "+title+" finished";
            default:
                return "Failed to download "+title;
        }
    }
  
    
    public void checkIncomplete() {
        File existing = getTmpFile();
        if (existing.exists())
          downloaded = existing.length();
    }
    // Get this download's status.
    public Status getStatus() {
      return status;
    }

    public String getStatusMessage() {
        return statusMessage;
      }
    
    // Pause this download.
    public void pause() {
      status = Status.PAUSED;
      stateChanged();
    }

    // Resume this download.
    public void resume() {
      status = Status.DOWNLOADING;
      stateChanged();
      start();
    }

    // Cancel this download.
    public void cancel() {
      status = Status.CANCELLED;
      stateChanged();
    }

    // Mark this download as having an error.
    private void error(String msg) {
        Platform.log.printf("Error downloading %s: %s\n",url,msg);
      status = Status.ERROR;
      this.statusMessage = msg;
      stateChanged();
    }

    // Start or resume downloading.
    public void start() {
   
        Thread thread = new Thread(this);
        thread.start();
    }

    public File getFile() {
        String fileName = url.getPath();
      return new File(downloadFolder, fileName.substring(fileName.lastIndexOf('/') + 1));
    }

    private File getTmpFile() {
        String fileName = url.getPath();
      return new File(downloadFolder, fileName.substring(fileName.lastIndexOf('/') + 1)+".part");
    }
    
    long t0=0,bytes=0;
    private long dbytes0;

    private long dbytes1;

    private float dt0;

    private float dt1;

    // Download file.
    public void run() {
      RandomAccessFile file = null;
      InputStream stream = null;
      
      // A finished file from an earlier run counts as complete without touching the network or
      // re-verifying.
      if (getFile().exists()) {
          status = Download.Status.COMPLETE;
          stateChanged();
          return;
      }
      
      Platform.log.printf("Downloading %s\n",url);
      try {
        // Open connection to URL.
        HttpURLConnection connection = 
          (HttpURLConnection) url.openConnection();

        // Specify what portion of file to download.
        connection.setRequestProperty("Range", 
          "bytes=" + downloaded + "-");

        // Connect to server.
        connection.connect();

        // Make sure response code is in the 200 range.
        int rc = connection.getResponseCode();
        // 416 means the requested start is past the end, so the .part file is taken as already
        // whole and goes straight to verification or rename.
        if (rc == 416) {
            completeDownload();
          return;
        }
        // Any status outside 200-299 is an error, reported with the server's reason phrase.
        if (rc / 100 != 2) {
          error(connection.getResponseMessage());
          return;
        };
        // A server that ignores the range sends the whole file: start again from its first byte.
        if (rc == HttpURLConnection.HTTP_OK) {
          downloaded = 0;
        }

        // Check for valid content length.
        int contentLength = connection.getContentLength();
        // Rejects both an unknown length (-1) and an empty body (0); getContentLength also reports
        // -1 for bodies larger than Integer.MAX_VALUE.
        if (contentLength < 1) {
          error("Invalid content length!");
          return;
        }

        /* Set the size for this download if it
        hasn't been already set. */
        if (size == -1) {
          // Total size is what is on disk plus what remains, e.g. 300 bytes resumed plus 700 sent
          // gives 1000. Set only once, so a later resume keeps it.
          size = downloaded + contentLength;
          stateChanged();
        }

        // Open file and seek to the end of it.
        file = new RandomAccessFile(getTmpFile(), "rw");
        // After a 200 reply this is offset 0, so the old partial bytes are overwritten rather than
        // appended to.
        file.seek(downloaded);

        byte buffer[];
        buffer = new byte[MAX_BUFFER_SIZE];

        stream = connection.getInputStream();
        dbytes0=dbytes1=0;
        dt0=dt1=0;
        // pause() and cancel() end this loop by changing status, leaving the .part file in place
        // for a later resume.
        while (status == Status.DOWNLOADING && downloaded < size) {
            // t0 marks the start of a rate window; bytes is zeroed each time a window closes.
            if (bytes==0) t0=System.nanoTime();
          // Size buffer according to how much of the
          // file is left to download.
          int read;
          if (size - downloaded > buffer.length) {
            read = stream.read(buffer,0,buffer.length);
          } else {
            // Never reads past the expected size; the cast is within int because the remainder is
            // at most the buffer length.
            read = stream.read(buffer,0,(int)(size - downloaded));
          }

          // Check for EOF.
          if (read == -1)
            break;

          // Write buffer to file.
          file.write(buffer 
            ,0, read);
          downloaded += read;
          bytes+=read;
          long t1=System.nanoTime();
          // Rate is refreshed about once a second and on the last chunk, then observers are
          // notified.
          if (t1-t0>1000000000 || downloaded==size) {
              float dt=(t1-t0)/1000000000f;
              // Averaged over this window and the two before it, e.g. 2, 1 and 3 MB over three 1 s
              // windows gives 2 MB/s.
              datarate=(bytes+dbytes0+dbytes1)/(dt+dt0+dt1);
              dbytes1=dbytes0;
              dbytes0=bytes;
              bytes=0;
              dt1=dt0;
              dt0=dt;
              stateChanged();
          }
        }

        /* Change status to complete if this point was
        reached because downloading has finished. */
        if (status == Status.DOWNLOADING) {
          // A stream that ended early (read returned -1) lands here with fewer bytes than
          // expected.
          if (downloaded!=size) {
              error("Failed to download entire file");
          } else {
              // Closed before completeDownload renames the .part file; the later close in finally
              // then has no effect.
              file.close();
              completeDownload();
          }
        }
      } catch (SocketTimeoutException x) {
          // A timeout is not an error: no message is set and the partial file is kept so resume
          // can continue.
          status = Status.STALLED;
          stateChanged();
      } catch (Exception e) {
        e.printStackTrace(Platform.log);
        error(e.getMessage());
      } finally {
        // Close file.
        if (file != null) {
          try {
            file.close();
          } catch (Exception e) {}
        }

        // Close connection to server.
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception e) {}
        }
      }
    }


    private void completeDownload() {
        // verify() sets status to COMPLETE or ERROR; only COMPLETE leads to the rename.
        if (verifyWanted) {
            verify();
        } else {
            status=Status.COMPLETE;
        }
        // The .part file becomes the final file only after the download and any checksum succeed.
        if (status==Status.COMPLETE && !getTmpFile().renameTo(getFile())) {
            error("Could not rename "+getTmpFile());
        } else {
            stateChanged();
        }
    }

    public void verify() {
        try {
         
            // The checksum is fetched from the same path with .md5 appended.
            URL md5url = new URL(url,url.getPath()+".md5");
            HttpURLConnection md5connection=(HttpURLConnection) md5url.openConnection();
            BufferedInputStream md5in = new BufferedInputStream(md5connection.getInputStream());
            String md5official = FileUtil.readFullyAsString(md5in).trim();
            
            // Keeps only the first word, so a line of the form "hash filename" still compares as
            // just the hash.
            int space = md5official.indexOf(' ');
            if (space>0)
                md5official=md5official.substring(0,space);
            
            MessageDigest digester = MessageDigest.getInstance("MD5");
            
            FileInputStream fileIn = new FileInputStream(getTmpFile());
            int offset=0;
            // hash the file in memory-mapped chunks of 64MB
            while (offset<fileIn.available()) {
            // Each chunk is at most 64 MB (64*1024*1024 bytes), so a large file is never mapped in
            // one piece.
            int end=Math.min(offset+1024*1024*64, fileIn.available());
            digester.update(
                    fileIn.getChannel().map(FileChannel.MapMode.READ_ONLY, 
                    offset,end-offset));
            offset=end;
            }
            fileIn.close();

            String md5actual=repr(digester.digest());
            
            // Case is ignored because repr yields lowercase hex while the server's may be
            // uppercase.
            if (md5actual.equalsIgnoreCase(md5official)) {
                status=Download.Status.COMPLETE;
            } else {
                Platform.log.printf("MD5 checksum for %s failed!\n",url);
                Platform.log.printf("    official: %s\n",md5official);
                Platform.log.printf("    actual  : %s\n",md5actual);
            
              status=Download.Status.ERROR;
              statusMessage="MD5 verification failed!";
              // A mismatched file is removed so the next attempt starts from zero; if it cannot be
              // deleted now, it is deleted when the JVM exits.
              if (!getTmpFile().delete())
                  getTmpFile().deleteOnExit();
            }
         
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
            status=Download.Status.ERROR;
            statusMessage="MD5 verification failed!";
        }
    }
    
    private String repr(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        
        for (byte b:bytes) {
            // Masking stops sign extension, so byte -1 prints as "ff"; a 16-byte MD5 gives 32 hex
            // characters.
            s.append(String.format("%02x",0xff & b));
        }
        
        return s.toString();
    }

    

    // Notify observers that this download's status has changed.
    private void stateChanged() {
      setChanged();
      notifyObservers();
    }
}
