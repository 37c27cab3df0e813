/*
 * A layout that inflates a PDF viewer, loads a document from a URI with pages side by side, and
 * can turn pages on a timer. loadPdf cancels earlier timers, stores the interval and starts
 * loading. loadComplete logs the document metadata and, when the interval is positive, starts the
 * timer loop. Each tick advances currentPage, wrapping to the first page, jumps there and posts
 * the next tick on the same handler, so clearing that handler's callbacks stops the loop.
 */
package app.video;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import co.branotec.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import java.util.Date;

import org.json.JSONObject;

public class PdfPageView extends RelativeLayout implements OnPageChangeListener,
        OnLoadCompleteListener, OnPageErrorListener {
    /**
     * Seconds between page turns; zero or less means pages are never turned automatically.
     */
    private int autoScrollSeconds = 0;
    private Context context;
    /**
     * Zero-based index of the page shown; it is also the starting page when a new document is
     * loaded.
     */
    private int currentPage = 0;
    private PDFView pdfView;
    /**
     * Created during construction, so it posts to the looper of the thread that built the view.
     */
    private Handler handler = new Handler();

    public PdfPageView(Context context, int width, int height) {
        this(context, null, width, height);
    }

    public PdfPageView(Context context, String backgroundColor, int width, int height) {
        super(context);
        this.context = context;
        new Date().getTime();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (backgroundColor != null && backgroundColor.length() == 6) {
            setBackgroundColor(Color.parseColor("#" + backgroundColor));
        }
        inflate(getContext(), R.layout.view_pdf, this);
        this.pdfView = findViewById(R.id.pdfView);
    }

    // Shows the next page after the delay, wrapping back to the first page without animation
    private void startAutoScroll() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean withAnimation;
                // At the last page the index wraps, e.g. with 5 pages index 4 goes back to 0.
                if (PdfPageView.this.currentPage + 1 == PdfPageView.this.pdfView.getPageCount()) {
                    withAnimation = false;
                    PdfPageView.this.currentPage = 0;
                } else {
                    withAnimation = true;
                    PdfPageView.this.currentPage++;
                }
                PdfPageView.this.pdfView.jumpTo(PdfPageView.this.currentPage, withAnimation);
                PdfPageView.this.startAutoScroll();
            }
        }, this.autoScrollSeconds * 1000);
    }

    /**
     * Returns the provider's display name for content URIs. It falls back to the last path segment
     * for other schemes, or when no row or name is found.
     */
    public String resolveDisplayName(Uri uri) {
        String displayName = null;
        if (uri.getScheme().equals("content")) {
            // A null projection returns every column; the cursor is closed on both the normal path
            // and the exception path.
            Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
                    }
                } catch (Throwable th) {
                    cursor.close();
                    throw th;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName == null ? uri.getLastPathSegment() : displayName;
    }

    public void setMetadata(JSONObject jsonObject) {
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.e("TAG_PDF_VIEW", "Cannot load page " + page);
    }

    // The PDF view drops its document when detached, so the auto-scroll ends there for good.
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    public void loadPdf(Uri uri, int autoScroll) {
        // A reload ends the auto-scroll of the document shown before.
        handler.removeCallbacksAndMessages(null);
        resolveDisplayName(uri);
        this.autoScrollSeconds = autoScroll;
        // Pages lie side by side; fling and snap stop on whole pages, and FitPolicy.BOTH fits each
        // page within both dimensions.
        PDFView.Configurator configurator = this.pdfView.fromUri(uri);
        // Reuses currentPage, so a reload opens at the page the previous document had reached.
        configurator.defaultPage(this.currentPage);
        configurator.onPageChange(this);
        configurator.pageFling(true);
        configurator.swipeHorizontal(true);
        configurator.onLoad(this);
        configurator.scrollHandle(null);
        configurator.onPageError(this);
        configurator.pageFitPolicy(FitPolicy.BOTH);
        configurator.pageSnap(true);
        configurator.autoSpacing(true);
        configurator.enableAnnotationRendering(true);
        // Loading completes through the loadComplete callback registered above, and page failures
        // go to onPageError.
        configurator.load();
    }

    @Override
    public void loadComplete(int pageCount) {
        PdfDocument.Meta documentMeta = this.pdfView.getDocumentMeta();
        Log.e("TAG_PDF_VIEW", "title = " + documentMeta.getTitle());
        Log.e("TAG_PDF_VIEW", "author = " + documentMeta.getAuthor());
        Log.e("TAG_PDF_VIEW", "subject = " + documentMeta.getSubject());
        Log.e("TAG_PDF_VIEW", "keywords = " + documentMeta.getKeywords());
        Log.e("TAG_PDF_VIEW", "creator = " + documentMeta.getCreator());
        Log.e("TAG_PDF_VIEW", "producer = " + documentMeta.getProducer());
        Log.e("TAG_PDF_VIEW", "creationDate = " + documentMeta.getCreationDate());
        Log.e("TAG_PDF_VIEW", "modDate = " + documentMeta.getModDate());
        // The timer starts only after loading, so the page count that the ticks read is known.
        if (this.autoScrollSeconds > 0) {
            startAutoScroll();
        }
    }
}
