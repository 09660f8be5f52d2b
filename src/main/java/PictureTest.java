/*
 * Loads a list of images named by applet parameters and animates a weighted blend of them on a
 * background thread. init turns the parameters into image URLs through a filename pattern. start
 * launches a thread whose run fetches the images with the MediaTracker, copies their pixels and
 * then builds one blended frame after another. Each frame goes through updateImage into img and a
 * repaint, and paint draws it via an offscreen buffer. main plays the browser's part, taking
 * parameters from the command line.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class PictureTest extends Applet
    implements Runnable{
  /**
   * Holds URLs after init; fetchImages replaces each URL with its Image in place, and run later
   * casts every element to Image.
   */
  Vector images;
  URL hrefURL;
  URL imageSource;
  MediaTracker tracker;
  boolean error;
  static final String imageLabel = "image";
  static final String appName = "lightbox";
  /**
   * Set by run after each frame and cleared by paint; update draws only while it is set.
   */
  boolean dirty;
  /**
   * Newest blended frame; start spawns the loader only while this is null, which is why restart
   * clears it.
   */
  Image img;
  
  Image offscreen;
  Graphics offscreeng;
  
  /**
   * Recorded in init so the thread made in start joins the same group; when init returns early for
   * a missing image list it stays null, but error is set then, so start never uses it.
   */
  ThreadGroup appletThreadGroup;
  /**
   * Current worker; run and updateImage compare themselves to it, so nulling or replacing it makes
   * an older thread stop producing frames.
   */
  Thread imagemuncher;
  
  /**
   * Build a vector of image URLs from a '|'-separated list, substituting
   * each entry into the filename pattern.
   */
  
  Vector parseImages(String input, String filePat) throws MalformedURLException {
    // With the default pattern, entry "3" becomes light3.jpg resolved against imageSource.
    if (filePat == null) filePat = "light%N.jpg";
    Vector result = new Vector(10);
    int inputlen = input.length();
    int nextst;
    // A trailing '|' ends the loop without an empty entry, but "a||b" yields "a", "" and "b".
    for (nextst = 0; nextst < inputlen; ) {
      int term = input.indexOf('|', nextst);
      if (term == -1) term = inputlen;
      String imgfilename = input.substring(nextst, term);
      result.addElement(new URL(imageSource, doSubst(filePat, imgfilename)));
      nextst = term + 1;
    }
    return result;
  }

  
  void tellLoadingMsg(String name, String onwhat) {
    showStatus(appName + ": loading " + onwhat + " " + name);
  }
  void tellLoadingMsg(URL name, String onwhat) {
    tellLoadingMsg(name.toExternalForm(), onwhat);
  }

  /**
   * Clear the status line.
   */
  void clearLoadingMessage() {
    showStatus("");
  }

  /**
   * Fetch the images listed in the vector.
   */
  boolean fetchImages(Vector iv) {
    // A null list counts as success.
    if (iv == null) return true;
    int nImgs = iv.size();
    for (int i = 0; i < nImgs; i++) {
      Object eltObj = iv.elementAt(i);
      if (eltObj instanceof URL) {
        URL imgName = (URL)eltObj;
        tellLoadingMsg(imgName, imageLabel);
        Image elt = getImage(imgName);

        // All images share tracker ID 2, so one wait covers the whole set.
        tracker.addImage(elt, 2);
        // Swapping the URL for its Image means a second call skips this element.
        iv.setElementAt(elt, i);
      }
    }

    try {
      // An interrupt is ignored here and falls through to the error check.
      tracker.waitForID(2);
    } catch (InterruptedException e) {
    }
    if (tracker.isErrorID(2)) return false;
    
    return true;
  }
  

  /**
   * Expand a filename pattern: %N or %n becomes the instance string,
   * %d (a digit) becomes the last d characters of the zero-padded instance.
   */
  String doSubst(String formatstr, String instance) {
    // Ten zeros cover the widest pad, since the width is a single digit, at most 9.
    String zeros = "0000000000";
    int fmtlen = formatstr.length();
    StringBuffer result = new StringBuffer(fmtlen);
    char c;
    int nextst;
    char nextst_c;
    for (nextst = 0; nextst < fmtlen; ) {
      c = formatstr.charAt(nextst++);
      if (c != '%') {
        result.append(c);
        continue;
      } else {
        //c is '%', look for number of width:
        if (nextst == fmtlen) {
          result.append(c);
          continue;
        }
        
        // There is still stuff to look at...
        int r;
        nextst_c = formatstr.charAt(nextst);
        if (nextst_c == 'N' || nextst_c == 'n') {
          result.append(instance);
          nextst++;
        } else if ((r = Character.digit(nextst_c, 10)) != -1) {
          // For "%5" and instance "7" the suffix is "00000000007" and its last 5 characters give
          // "00007"; with "%2" and "123" the result is "23", and "%0" gives nothing.
          String suffix = zeros + instance;
          result.append(suffix.substring(suffix.length() - r));
          nextst++;
        } else {
          // Any other character after '%' is copied literally, so "%%" yields "%".
          result.append(nextst_c);
          nextst++;
        }
      }
    }
    return result.toString();
  }

  public String getParam(String key) {
    return getParameter(key);
  }

  Vector prepareImageRange(int start, 
                           int end, 
                           String filenameformat
                           ) throws MalformedURLException {
    
    Vector result = new Vector(Math.abs(end - start) + 1);
    if (filenameformat == null) filenameformat = "light%N.jpg";
    
    // A reversed range counts down, so start 5 and end 3 give files 5, 4, 3.
    if (start > end) {
      for (int i = start; i >= end; i--) {
        result.addElement(new URL(imageSource, 
                                  doSubst(filenameformat, 
                                          String.valueOf(i))));
      }
      return result;
    }
    
    for (int i = start; i <= end; i++) {
      result.addElement(new URL(imageSource, 
                                doSubst(filenameformat,
                                        String.valueOf(i))));
    }
    return result;
  }
  
  
  public void init() {
    // We typically have one tracker per applet.
    tracker = new MediaTracker(this);
    
    try {
      String iss = getParam("IMAGESOURCE");
      // The added slash makes relative file names resolve inside the IMAGESOURCE directory.
      imageSource = (iss == null)? getDocumentBase():
      new URL(getDocumentBase(), iss + "/");
      String href = getParam("HREF");
      if (href != null) {
        try {
          hrefURL = new URL(getDocumentBase(), href);
        } catch (MalformedURLException ex) {
          showParseError(ex);
        }
      }
      String endString, startString;
      
      if ((endString = getParam("ENDIMAGE")) != null) {
        int end = Integer.parseInt(endString);
        int start;
        if ((startString = getParam("STARTIMAGE")) != null) {
          start = Integer.parseInt(startString);
        } else {
           // ENDIMAGE alone counts up from 1.
           start = 1;
        }
        images = prepareImageRange(start, 
                                   end, 
                                   getParam("NAMEPATTERN"));
      } else if ((startString = getParam("STARTIMAGE")) != null) {
        int start = Integer.parseInt(startString);
        
        // STARTIMAGE alone counts toward 1, downward when start exceeds 1.
        int end = 1;
        images = prepareImageRange(start, 
                                   end, 
                                   getParam("NAMEPATTERN"));
      } else {
        String str = getParam("IMAGES");
        if (str == null) {
          showStatus("No legal IMAGES, STARTIMAGE, or ENDIMAGE specified.");
          error = true;
          return;
        }
        images = parseImages(str, getParam("NAMEPATTERN"));
      }
    } catch (MalformedURLException ex) {
      showParseError(ex);
    }
    appletThreadGroup = Thread.currentThread().getThreadGroup();
  }
  
  
  void showParseError(Exception ex) {
    String msg = appName + ": Parse error: " + ex;
    showStatus(msg);
    System.err.println(msg);
    // Setting error keeps start from launching the loader thread.
    error = true;
    repaint();
  }

  /**
   * Start the image downloading.
   */
  public synchronized void start() {
    // Runs only when no frame exists yet and init succeeded, so a stop and start after the first
    // frame does not resume the animation.
    if (img == null && !error) {
      imagemuncher = new Thread(appletThreadGroup, this);
      imagemuncher.start();
    }
  }

  
  /**
   * Nuke the thread, we're done!
   */
  public synchronized void stop() {
    try { 
      if (imagemuncher != null) imagemuncher.stop();
    } catch (Exception e) {
    }
    // Clearing the field also ends run's frame loop at its next check.
    imagemuncher = null;
  }



  public void restart() {
    stop();
    img = null;
    start();
  }
  /**
   * Override default update method which clears the window.  Just
   * call paint which draws over existing stuff!!
   */
  public void update(Graphics g) {
    // Skipping the default clear avoids flicker; repaints asked for while no new frame exists draw
    // nothing.
    if (dirty) paint(g);
  }
  
  public void paint(Graphics g) {
    int w = getSize().width;
    int h = getSize().height;
    
    // The buffer is made once at the size seen on the first paint.
    if (offscreen == null) {
      offscreen = createImage(w, h);
      offscreeng = offscreen.getGraphics();
    }
    
    System.gc();
    if (img != null) {
      offscreeng.drawImage(img, 0, 0, this);
      g.drawImage(offscreen, 0, 0, this);
    }
    dirty = false;
  }
  

  public static void main(String[] args) throws MalformedURLException {
    // Play the host: NAME=value arguments, the current directory as base
    final Hashtable params = new Hashtable();
    params.put("WIDTH", "240");
    params.put("HEIGHT", "180");
    for (int i = 0; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      // Only NAME=value with a non-empty name is taken; a later argument overrides an earlier one
      // and the defaults.
      if (eq > 0) params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    final URL base = new File(System.getProperty("user.dir")).toURI().toURL();
    Frame f = new Frame ("2D Speed test");
    // The overrides supply what a browser's applet context would give: parameters, document base,
    // status line and image loading.
    PictureTest t = new PictureTest() {
      public String getParam(String key) { return (String)params.get(key); }
      public URL getDocumentBase() { return base; }
      public void showStatus(String msg) { System.out.println(msg); }
      public Image getImage(URL url) { return getToolkit().getImage(url); }
    };
    t.setPreferredSize(new Dimension(Integer.parseInt(t.getParam("WIDTH")),
                                     Integer.parseInt(t.getParam("HEIGHT"))));
    f.add(t);
    f.pack();
    f.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { System.exit(0); }
    });
    f.setVisible(true);
    // The host calls init and start by hand once the frame is visible.
    t.init();
    t.start();
  }

  public void run() {
    Thread me = Thread.currentThread();
    // Only the current worker may run; a stale thread exits at once.
    if (me != imagemuncher)
      return;

    // A priority of 3 sits below the normal 5, so the frame loop yields to the event thread.
    me.setPriority(3);

    if (!fetchImages(images)) {
      tracker.getErrorsAny();
      String msg = "Image load error";
      showStatus(msg);
      System.err.println(msg);
      error = true;
      repaint();
      return;
    }
    clearLoadingMessage();
    int w = getSize().width;
    int h = getSize().height;
    int nImages = images.size();

    // Each image is sampled at the applet's own size, taking its top-left w by h region.
    int[][] dat = new int[nImages][w *  h];

    for (int i = 0; i < nImages; i++) {
      Image img = (Image)images.elementAt(i);
    
      PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, dat[i], 0, w);
      try {
        pg.grabPixels();
      } catch (InterruptedException e) {
          System.err.println("interrupted waiting for pixels!");
          return;
      }
    }

    
    int off = 0;
    int newPixels[] = new int[w * h];
    int rowaccum[] = new int[w];

    
    int fr = 0;
    float pinc = (float)Math.PI / 2.0f;
    float fr1div = 32.0f;
    float fr2div = 50.0f;

    while (me == imagemuncher) {
      off = 0;
      // Sized at least 3 so the fixed slots below exist even for one or two images; slots past
      // index 2 stay 0, so further images add nothing.
      int factors[] = new int[Math.max(nImages, 3)];
      factors[0] = 255;
      int i;
      int img;
      // At frame 64 the weight is 64 + 63*sin(1/32 - pi/2), about 1; it then swings between 1 and
      // 127 with a period of about 201 frames, while slot 2 starts after frame 127 with a period
      // of about 314.
      if (fr > 63)
        factors[1] = (int) (64.0 + 63.0 * Math.sin((fr-63)/fr1div - pinc));
      else
        factors[1] = 0;

      if (fr > 127)
        factors[2] = (int) (64.0 + 63.0 * Math.sin((fr-127)/fr2div - pinc));
      else
        factors[2] = 0;

      for (i = 0; i < h; i++) {
        for (img = 0; img < nImages; img++) {
          // The row sum is cleared only when the first image of each row is about to be added.
          if (img == 0)
            for (int x = 0; x < w; x++)
              rowaccum[x] = 0;
          int pix = 0;
          int fac = factors[img];
          int ri = i * w;
          for (int x =  0; x < w; x++) {
            // With red 0x80 and weight 128, 0x800000*128 >> 8 gives 0x400000, so red adds 0x40 to
            // the sum.
            pix = dat[img][ri++];
            // scale each channel by fac/256 and add to the row, up to full, keeping alpha opaque
            rowaccum[x] = 0xff000000 |
              Math.min(((((pix & 0xff0000) * fac) >> 8) & 0xff0000) + (rowaccum[x] & 0xff0000), 0xff0000) | 
              Math.min(((((pix & 0x00ff00) * fac) >> 8) & 0xff00) + (rowaccum[x] & 0xff00), 0xff00) | 
              Math.min(((((pix & 0x0000ff) * fac) >> 8) & 0xff) + (rowaccum[x] & 0xff), 0xff);
          }
        }
        // The finished row is copied out so rowaccum can be reused for the next row.
        for (int x =  0; x < w; x++)
          newPixels[off++] = rowaccum[x];
      }
      
      fr++;
      dirty = true;
      updateImage(me, w, h, newPixels);
      

    }

  }

  synchronized void updateImage(Thread me, int w, int h, int[] newPixels) {
    if (me != imagemuncher) return;
    // The same newPixels array is passed every frame, and the check above under the lock keeps a
    // stopped thread from publishing a frame.
    img = createImage(new MemoryImageSource(w, h, ColorModel.getRGBdefault(), newPixels, 0, w));
    repaint();
  }

}
