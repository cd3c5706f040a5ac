package com.priberel.taskmsg.ui.more;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;

/**
 * PDF阅读：逐页显示pdfPath指定的文件，从page页（从1开始）开始。不返回结果。
 */
public class ReadPdf extends BaseActivity {
    private PdfRenderer renderer;
    private ParcelFileDescriptor fd;
    private ImageView iv_pdf;
    private TextView tv_page;
    private Button btn_prev, btn_next;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pdfPath = getIntent().getStringExtra("pdfPath");
        page = Math.max(0, getIntent().getIntExtra("page", 1) - 1);
        File file = TextUtils.isEmpty(pdfPath) ? null : new File(pdfPath);
        if (file == null || !file.exists()) {
            ApplicationHelper.toastShort(this, "文件不存在");
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT < 21) {
            //系统不支持PDF渲染时交给其它程序打开
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
            } catch (Exception e) {
                ApplicationHelper.toastShort(this, "没有可以打开PDF文件的程序");
            }
            finish();
            return;
        }
        setContentView(R.layout.activity_read_pdf);
        ((TextView) findViewById(R.id.txt_title)).setText(Utility.ToLength(file.getName(), 16));
        iv_pdf = (ImageView) findViewById(R.id.iv_pdf);
        tv_page = (TextView) findViewById(R.id.tv_page);
        btn_prev = (Button) findViewById(R.id.btn_prev);
        btn_next = (Button) findViewById(R.id.btn_next);
        try {
            open(file);
            showPage();
        } catch (Exception e) {
            Utility.DebugError(e);
            ApplicationHelper.toastShort(this, "无法打开此PDF文件");
            finish();
        }
    }

    @TargetApi(21)
    private void open(File file) throws Exception {
        fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(fd);
        if (renderer.getPageCount() == 0) throw new Exception("PDF没有页面");
        page = Math.min(page, renderer.getPageCount() - 1);
    }

    @TargetApi(21)
    private void showPage() {
        PdfRenderer.Page p = renderer.openPage(page);
        int width = Math.max(getResources().getDisplayMetrics().widthPixels, 1);
        int height = Math.max(1, width * p.getHeight() / Math.max(p.getWidth(), 1));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        p.close();
        iv_pdf.setImageBitmap(bitmap);
        int count = renderer.getPageCount();
        tv_page.setText((page + 1) + "/" + count);
        btn_prev.setEnabled(page > 0);
        btn_next.setEnabled(page < count - 1);
    }

    /** 上一页/下一页 */
    @TargetApi(21)
    public void onPageClick(View v) {
        if (renderer == null) return;
        if (v.getId() == R.id.btn_prev && page > 0) {
            page--;
        } else if (v.getId() == R.id.btn_next && page < renderer.getPageCount() - 1) {
            page++;
        } else {
            return;
        }
        try {
            showPage();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onBackKey() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (Build.VERSION.SDK_INT >= 21 && renderer != null) renderer.close();
            if (fd != null) fd.close();
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }
}
