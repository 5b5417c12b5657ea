package com.dratania.docsviewer.docs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

/**
 * The fill or fit answer of the print question: prints the bitmap scaled as answered.
 */
public final class PrintScaleListener implements DialogInterface.OnClickListener {
	public final Context context;
	public final String name;
	public final Bitmap bitmap;

	public PrintScaleListener(Context context, String name, Bitmap bitmap) {
		this.context = context;
		this.name = name;
		this.bitmap = bitmap;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DocumentPrinter.printBitmap(context, name, bitmap, which);
	}
}
