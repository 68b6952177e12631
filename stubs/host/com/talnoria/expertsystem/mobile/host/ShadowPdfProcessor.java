package com.talnoria.expertsystem.mobile.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the Android host (Robolectric), not app code: a plain stand-in for the platform's
 * native PDF engine behind android.graphics.pdf.PdfRenderer, which Robolectric lacks. It opens
 * the document, reports its pages (the page objects, in file order) with their MediaBox sizes,
 * and draws nothing into the bitmap.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {

	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
	/** Width and height of each page in points. */
	private final List<int[]> pages = new ArrayList<>();

	@Implementation
	protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
		FileInputStream in = new FileInputStream(input.getFileDescriptor());
		in.getChannel().position(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-")) {
			throw new IOException("not a PDF document");
		}
		Matcher m = PAGE.matcher(text);
		while (m.find()) {
			pages.add(new int[] {Math.round(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1))),
					Math.round(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)))});
		}
	}

	@Implementation
	protected int getNumPages() {
		return pages.size();
	}

	@Implementation
	protected int getPageWidth(int index) {
		return pages.get(index)[0];
	}

	@Implementation
	protected int getPageHeight(int index) {
		return pages.get(index)[1];
	}

	@Implementation
	protected void retainPage(int index) {
	}

	@Implementation
	protected void releasePage(int index) {
	}

	@Implementation
	protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
			boolean renderFormFields) {
	}

	@Implementation
	protected void ensurePdfDestroyed() {
	}
}
