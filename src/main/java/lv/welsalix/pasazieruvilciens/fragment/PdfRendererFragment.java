/*
 * Opens the ticket PDF of a purchase read-only and keeps the file descriptor and PdfRenderer for
 * the life of the view, drawing one page at a time into an ImageView. showPage renders a page and
 * updates pageIndex, the page label and the buttons; onClick steps one page forward or back
 * through it. An IOException or RuntimeException while opening or paging switches the screen to
 * the error text. onDestroyView closes the renderer, then the descriptor, and sets both to null.
 */
package lv.welsalix.pasazieruvilciens.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.util.TicketUtil;

/**
 * Shows the ticket PDF of the activity's "purchaseGuid" extra one page at a time, with previous
 * and next buttons. A missing or unreadable file shows an error text instead.
 */
public class PdfRendererFragment extends Fragment implements View.OnClickListener {

    /**
     * Owned by this fragment and closed in onDestroyView after the renderer.
     */
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    /**
     * Zero-based index of the page on screen; changed only after a page has rendered.
     */
    private int pageIndex;

    private ImageView ivPdfPage;
    private TextView tvPdfPageInfo;
    private TextView tvPdfError;
    private Button bPdfPrev;
    private Button bPdfNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_renderer, container, false);
        ivPdfPage = view.findViewById(R.id.ivPdfPage);
        tvPdfPageInfo = view.findViewById(R.id.tvPdfPageInfo);
        tvPdfError = view.findViewById(R.id.tvPdfError);
        bPdfPrev = view.findViewById(R.id.bPdfPrev);
        bPdfNext = view.findViewById(R.id.bPdfNext);
        bPdfPrev.setOnClickListener(this);
        bPdfNext.setOnClickListener(this);

        // The guid comes from the hosting activity's intent, not from fragment arguments.
        String purchaseGuid = getActivity().getIntent().getStringExtra("purchaseGuid");
        try {
            // A missing file makes open throw FileNotFoundException, which is an IOException and
            // is caught below.
            fileDescriptor = ParcelFileDescriptor.open(TicketUtil.getTicketFile(getContext(), purchaseGuid),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            // A file that cannot be read as a PDF makes the constructor throw IOException. A
            // password-protected PDF raises a SecurityException, which is a RuntimeException and
            // is also caught.
            pdfRenderer = new PdfRenderer(fileDescriptor);
            // openPage rejects an index out of range with a RuntimeException, so a document with
            // no pages also ends in the error view.
            showPage(0);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            showError();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The renderer is closed before the descriptor it reads from.
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulled so that a repeated onDestroyView skips both closes.
            fileDescriptor = null;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Any view id other than bPdfNext steps back. The buttons are disabled at either end,
            // which keeps the index in range; if rendering still fails, the error view replaces
            // the page.
            showPage(v.getId() == R.id.bPdfNext ? pageIndex + 1 : pageIndex - 1);
        } catch (RuntimeException e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Renders the page at the screen width on white, and enables only the buttons that lead to
     * an existing page.
     */
    private void showPage(int index) {
        // If this throws, pageIndex and the screen stay as they were until showError runs.
        PdfRenderer.Page page = pdfRenderer.openPage(index);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The height keeps the page's aspect ratio using integer arithmetic. For a 1080-pixel-wide
        // screen and a 595×842 page, 1080*842/595 = 1528 after truncation.
        Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
        // A new bitmap is transparent, so it is filled white before the page is drawn onto it.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so the page is closed before the next
        // showPage call.
        page.close();

        pageIndex = index;
        ivPdfPage.setImageBitmap(bitmap);
        int pageCount = pdfRenderer.getPageCount();
        // The label counts from 1: index 0 of 3 pages shows page 1 of 3.
        tvPdfPageInfo.setText(getString(R.string.pdf_page_info, index + 1, pageCount));
        bPdfPrev.setEnabled(index > 0);
        // Example: with 3 pages, index 2 disables Next because 3 < 3 is false.
        bPdfNext.setEnabled(index + 1 < pageCount);
    }

    /**
     * Nothing sets these views back to visible, so after an error the fragment stays in the error
     * state until its view is created again.
     */
    private void showError() {
        ivPdfPage.setVisibility(View.GONE);
        tvPdfPageInfo.setVisibility(View.GONE);
        bPdfPrev.setVisibility(View.GONE);
        bPdfNext.setVisibility(View.GONE);
        tvPdfError.setVisibility(View.VISIBLE);
    }
}
