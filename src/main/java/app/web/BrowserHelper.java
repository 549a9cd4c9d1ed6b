/*
 * Saves images from web pages and serves a page's file-input requests. A background task saves an
 * image given as an http(s) URL or as a data URI. A chrome client answers file inputs with a
 * chooser that combines a gallery pick with an optional camera capture, and a web view client
 * filters link navigation. They share three static fields. context must be set before any of them
 * runs. photoPath and filePathCallback carry state from onShowFileChooser to the activity's result
 * handler, which delivers the chosen URIs and clears the callback.
 */
package app.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import codec.ChunkedStreamReader;
import codec.ChunkException;

public class BrowserHelper {
    /**
     * Set by the activity when it opens the web view. It supplies the package manager, the toast
     * and dialog context and the media-scan broadcast, so it must be non-null before any nested
     * class runs.
     */
    public static Context context;
    /**
     * Camera output path picked by the latest onShowFileChooser call that found a camera app. It
     * is read back when a chooser result carries no URI.
     */
    public static String photoPath;
    /**
     * Callback for the open file chooser. At most one is held, and an earlier one is answered with
     * null before it is replaced.
     */
    public static ValueCallback<Uri[]> filePathCallback;

    /**
     * Runs with a one-element String array holding the image source. It returns the user message,
     * which onPostExecute shows as a toast.
     */
    public static class ImageSaveTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            String imgURL = ((String[])objects)[0];
            // Files go under the pictures folder, named by the current millisecond time plus an
            // extension chosen below. For example, a time of 123456 and a .jpg source give dir +
            // 123456.jpg.
            String dir = "/sdcard/" + Environment.DIRECTORY_PICTURES +"/QiYuan/";
            long time = new Date().getTime();
            String fileName = imgURL;
            String filePath = dir + time;
            String message = "";

            // Remote images are fetched over HTTP, and anything else is treated as a data URI.
            if(imgURL.startsWith("http://") || imgURL.startsWith("https://")) {
                try {
                    URL url = new URL(fileName);
                    String name = url.getPath();
                    // The extension is taken from the last path segment, starting at its last dot.
                    // For /a/b/cat.jpg the segment is cat.jpg, so .jpg is appended; a segment with
                    // no dot gets .png.
                    name = name.substring(name.lastIndexOf("/") + 1);
                    int i = name.lastIndexOf(".");
                    filePath = filePath + (i == -1 ? ".png" : name.substring(i));
                    File file = new File(filePath);
                    // Creates the pictures folder on first use; the output stream creates the file
                    // itself.
                    File parent = new File(file.getParent());
                    if(!parent.exists()) {
                        parent.mkdirs();
                    }
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Only connecting is limited, to 60 seconds; no read timeout is set here.
                    conn.setConnectTimeout(60 * 1000);
                    // Any status other than 200 counts as a failure and no file is written, though
                    // the media scan below still runs on the path.
                    if (conn.getResponseCode() == 200) {
                        try (InputStream inputStream = conn.getInputStream();
                             BufferedInputStream bis = new BufferedInputStream(inputStream);
                             FileOutputStream fos = new FileOutputStream(file);
                             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                            // Copies in chunks of up to 1 MiB until read returns -1.
                            // Try-with-resources closes all four streams even if a read or write
                            // throws.
                            byte[] bytes = new byte[1024 * 1024];
                            int length;
                            while ((length = bis.read(bytes)) != -1) {
                                bos.write(bytes, 0, length);
                            }
                            bos.flush();
                            fos.flush();
                        }
                        message = "图片已保存至：" + filePath;
                    } else {
                        message = "图片保存失败！";
                    }
                } catch (Exception e) {
                    message = "图片保存失败：" + e.getLocalizedMessage();
                    e.printStackTrace();
                }
            } else {
                int header = fileName.indexOf(";base64,");
                // For data:image/jpeg;base64,..., header is the index of ;base64, and
                // substring(11, header) is the text after the 11-character data:image/ prefix,
                // here jpeg, giving .jpeg. Inputs without that prefix or marker get .png.
                filePath = filePath + (fileName.startsWith("data:image/") && header != -1 ? "." + fileName.substring(11, header) : ".png");
                // Keeps only the payload after the first comma. With no comma, indexOf gives -1
                // and the whole string is kept.
                fileName = fileName.substring(fileName.indexOf(",") + 1);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    ChunkedStreamReader parser = new ChunkedStreamReader();
                    byte[] bytes = new byte[fileName.length()];
                    // Copies the payload one byte per char, keeping the low eight bits of each,
                    // which covers the ASCII base64 alphabet.
                    fileName.getBytes(0, fileName.length(), bytes, 0);
                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                    PushbackInputStream is = new PushbackInputStream(bis);
                    // decodes 72-character lines, 4 characters at a time, until the input is exhausted
                    int skip = 0;
                    // The loop has no exit of its own and ends only when decodeChunk throws. A
                    // ChunkException is the path that goes on to write the file, while any other
                    // exception reports failure.
                    while(true) {
                        // skip counts the characters taken on the current line. It steps 0, 4, ...
                        // 68, and the chunk that brings it to 72 resets it to 0.
                        if(skip + 4 < 72) {
                            parser.decodeChunk(is, bos, 4);
                            skip += 4;
                        } else if(skip + 4 == 72) {
                            parser.decodeChunk(is, bos, 4);
                            skip = 0;
                        } else {
                            parser.decodeChunk(is, bos, 72 - skip);
                            skip = 0;
                        }
                    }
                } catch (ChunkException e) {
                    // Reaching here means the decoder signalled the end of its input, and the
                    // bytes collected so far form the image.
                    byte[] bytes = bos.toByteArray();
                    for (int i = 0; i < bytes.length; i++) {
                        if (bytes[i] < 0) {
                            bytes[i] += 256;
                        }
                    }
                    FileOutputStream fos = null;
                    BufferedOutputStream out = null;
                    try {
                        // Creates the pictures folder on first use.
                        File parent = new File(filePath).getParentFile();
                        if(!parent.exists()) {
                            parent.mkdirs();
                        }
                        fos = new FileOutputStream(filePath);
                        out = new BufferedOutputStream(fos);
                        out.write(bytes);
                        out.flush();
                        out.close();
                        fos.close();
                        message = "图片已保存至：" + filePath;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        message = "图片保存失败：" + ex.getLocalizedMessage();
                    } finally {
                        // Closes the file stream again in case the write threw before the explicit
                        // close; closing an already closed FileOutputStream does nothing.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message = "图片保存失败：" + e.getLocalizedMessage();
                }
            }
            // Both requests run on every path, success or failure, so the media scanner is asked
            // to index the target path even when nothing was written.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
            MediaScannerConnection.scanFile(context, new String[]{ filePath }, null, null);
            // The returned message becomes the argument of onPostExecute.
            return message;
        }

        @Override
        public void onPostExecute(Object o) {
            // Runs on the main thread, where a toast may be shown. The cast holds because every
            // path of doInBackground returns a String.
            String message = (String)o;
            Toast.makeText(BrowserHelper.context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answers a page's file input by starting a chooser from the given activity with request code
     * 1. GameActivity's onActivityResult matches that code to deliver the chosen URIs.
     */
    public static class FileChooserChromeClient extends WebChromeClient {
        public Activity activity;
        public FileChooserChromeClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Only one request may be pending, so an earlier unanswered callback is completed with
            // null, cancelling it, before the new one is stored.
            if (BrowserHelper.filePathCallback != null) {
                BrowserHelper.filePathCallback.onReceiveValue(null);
            }
            BrowserHelper.filePathCallback = filePathCallback;

            //设置相机
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //判断是否有相机应用
            if (captureIntent.resolveActivity(BrowserHelper.context.getPackageManager()) != null) {
                //创建存储图片的文件
                BrowserHelper.photoPath = "/sdcard/" + Environment.DIRECTORY_DCIM + "/Camera/" + new Date().getTime() + ".jpg";
                File photoFile = new File(BrowserHelper.photoPath);
                // A camera capture is offered only when the time-stamped target does not exist
                // yet; if it does, the capture intent is dropped and only the gallery pick
                // remains.
                if (!photoFile.exists()) {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    captureIntent = null;
                }
            }

            // When no camera app resolves, the capture intent is still added, without an output
            // extra, and photoPath keeps its earlier value. It is dropped only in the
            // existing-file case above.
            Intent[] captureIntents;
            if(captureIntent != null) {
                captureIntents = new Intent[] { captureIntent };
            } else {
                captureIntents = new Intent[] { };
            }
            Intent contentIntent = new Intent(Intent.ACTION_PICK);
            // Allows several images to be picked; onActivityResult reads them from the ClipData.
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            contentIntent.setType("image/*");
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents);
            // Returning true tells the web view that the callback will be answered later, through
            // onActivityResult.
            activity.startActivityForResult(chooserIntent, 1);
            return true;
        }
    }

    /**
     * Decides link navigation by substring lists. A URL matching the first list is replaced by the
     * home URL, one matching the second is dropped, other http(s) URLs load in the same view, and
     * any other scheme is handed to an outside app.
     */
    public static class AdBlockWebViewClient extends WebViewClient {
        public String homeUrl = "";

        public AdBlockWebViewClient(String homeUrl) {
            this.homeUrl = homeUrl;
        }

        /**
         * This override and the five that follow only delegate to the base class.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // For example, a URL containing the whiteList entry loads homeUrl instead. One
            // containing .gdt. or /gdt/ is swallowed by returning true without loading, and
            // anything else loads as given.
            if(url.startsWith("http://") || url.startsWith("https://")) {
                boolean gotoHome = false;
                boolean gotoNext = false;
                String[] whiteList = {
                        "activity.doumob"
                };
                for(int i = 0; i < whiteList.length; i++) {
                    if(url.contains(whiteList[i])) {
                        gotoHome = true;
                        break;
                    }
                }

                // The second list is checked only when the first did not match, so a URL on both
                // lists still goes home.
                if(!gotoHome) {
                    String[] blackList = {
                            ".gdt.",
                            "/gdt/",
                    };
                    for(int i = 0; i < blackList.length; i++) {
                        if(url.contains(blackList[i])) {
                            gotoNext = true;
                            break;
                        }
                    }
                }else{
                    url = homeUrl;
                }

                // Returning true without loading leaves the current page in place.
                if (gotoNext) {
                    return true;
                }
                // 根据黑白名单重定向URL
                view.loadUrl(url);
                return true;
            }else{
                try {
                    // The intent carries only the URI and the browsable category, with no
                    // component or selector. A failure to start it, such as no app handling the
                    // scheme, is logged and the URL is still reported as handled.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
    }
}
