package app.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class BitmapSaver {
   private Context context;

   public BitmapSaver(Context context){
      this.context = context;
   }

   private final void deleteRecursively(File file) {
      if (file.isDirectory()){
         File[] files = file.listFiles();
         for (File child : files){
            deleteRecursively(child);
         }
      }
      file.delete();
   }

   public final void saveBitmap(Bitmap bmp, String filename, boolean overwrite) {
      FileOutputStream stream = null;
      String name = null;

      try {
         // Decoding before encoding gives raw and already-encoded names the same file name, for
         // example "a b" and "a+b" both become "a+b". Encoding also turns "/" into "%2F", so the
         // name stays a single entry in the files directory.
         File file = new File(context.getFilesDir().getAbsolutePath() + "/" + URLEncoder.encode(URLDecoder.decode(filename, "utf-8"), "utf-8"));
         // An existing file larger than 143 bytes is kept unless overwriting.
         if (!overwrite && file.exists() && file.length() > (long)143) {
            return;
         }

         if (overwrite) {
            // Removes whatever is at that path, including a directory tree, before the new file is
            // written.
            deleteRecursively(file);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         try {
            // MODE_PRIVATE opens the file privately and truncates any existing content.
            stream = this.context.openFileOutput(name = URLEncoder.encode(URLDecoder.decode(filename, "utf-8"), "utf-8"), Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 100 has no effect. compress reports a
            // failed write, such as a full storage, by returning false.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
               throw new IOException("Bitmap not written: " + filename);
            }
            if (stream == null) {
               return;
            }
         } catch (Exception e) {
            e.printStackTrace();
            if (stream == null) {
               return;
            }
            // A partly written file would be taken for the saved logo, so it is removed.
            this.context.deleteFile(name);
         }
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }

   }
}
