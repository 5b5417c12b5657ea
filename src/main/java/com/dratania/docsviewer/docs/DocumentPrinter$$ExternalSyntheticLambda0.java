package com.dratania.docsviewer.docs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

/**
 * The fill or fit answer of the print question: prints the bitmap scaled as answered.
 */
public final class DocumentPrinter$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
	public final Context context;
	public final String name;
	public final Bitmap bitmap;

	public DocumentPrinter$$ExternalSyntheticLambda0(Context context, String name, Bitmap bitmap) {
		this.context = context;
		this.name = name;
		this.bitmap = bitmap;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DocumentPrinter.printBitmap(context, name, bitmap, which);
	}
}
