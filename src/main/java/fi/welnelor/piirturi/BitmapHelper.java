package fi.welnelor.piirturi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Decodes images stored in the app's internal files, sampled down to about the size they are
 * shown at, so a large receipt photo does not fill the memory.
 */
public class BitmapHelper {

	/**
	 * Reads the internal file fileName (for example "receipt7") at a power of two sample size that
	 * still covers reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapUsingFileName(String fileName, int reqWidth, int reqHeight) throws FileNotFoundException
	{
		Context context = Global.getInstance().getContext();
		File file = context.getFileStreamPath(fileName);
		if(!file.exists())
			throw new FileNotFoundException(fileName);
		
		// First read only the size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
	
	/**
	 * The largest power of two that keeps both sides at least the requested size; 1 for a smaller
	 * image.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;
		while(options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
		{
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
