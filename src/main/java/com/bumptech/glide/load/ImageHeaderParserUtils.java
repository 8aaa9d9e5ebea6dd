package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

/** Utility methods for {@link com.bumptech.glide.load.ImageHeaderParser}s. */
public final class ImageHeaderParserUtils {

  private interface TypeParser {
    ImageType getType(ImageHeaderParser parser) throws IOException;
  }

  private interface OrientationParser {
    int getOrientation(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Returns the orientation for the image from the first parser that successfully obtains
   * orientation data from the image or -1 if none of the parsers are able to determine orientation
   * data or the list of parsers is empty.
   *
   * @param parsers The list of parsers to use.
   * @param is An {@link java.io.InputStream} to read image data from. It is wrapped in a
   *     {@link RecyclableBufferedInputStream} if it does not support {@link InputStream#mark(int)},
   *     and reset after each parser.
   * @param byteArrayPool The {@link ArrayPool} to pass to the parsers.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool)
      throws IOException {
    // A null stream gives -1 without consulting any parser.
    if (is == null) {
      return -1;
    }

    // Every parser must start from the same byte, so the stream needs mark and reset. Wrapping
    // adds that support.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // 5 MB read limit before the mark is invalidated
    is.mark(5242880);
    // A final copy is needed because the anonymous class cannot capture the reassigned is. The
    // limit is 5242880 = 5 × 1024 × 1024 bytes, and a parser reading past it can make reset throw.
    final InputStream finalIs = is;
    return getOrientationFromParsers(
        parsers,
        new OrientationParser() {
          @Override
          public int getOrientation(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(finalIs, byteArrayPool);
            } finally {
              // Reset sits in finally, so the next parser starts at the mark even after this one
              // throws.
              finalIs.reset();
            }
          }
        });
  }

  /**
   * Returns the orientation for the image from the first parser that successfully obtains
   * orientation data from the image or -1 if none of the parsers are able to determine orientation
   * data or the list of parsers is empty.
   *
   * @param parsers The list of parsers to use.
   * @param buffer A {@link java.nio.ByteBuffer} to pass to the parsers; it is rewound after each
   *     parser.
   * @param byteArrayPool The {@link ArrayPool} to pass to the parsers.
   */
  public static int getOrientation(
      List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ArrayPool byteArrayPool)
      throws IOException {
    if (buffer == null) {
      return -1;
    }

    return getOrientationFromParsers(
        parsers,
        new OrientationParser() {
          @Override
          public int getOrientation(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(buffer, byteArrayPool);
            } finally {
              // Sits in finally, so it runs after every parser, including one that throws.
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  public static int getOrientation(
      List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return getOrientationFromParsers(
        parsers,
        new OrientationParser() {
          @Override
          public int getOrientation(ImageHeaderParser parser) throws IOException {
            // is stays null if opening the stream throws, hence the check before release.
            RecyclableBufferedInputStream is = null;
            // Each parser gets a fresh stream over the descriptor, so no mark is needed.
            try {
              is = new RecyclableBufferedInputStream(
                  new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getOrientation(is, byteArrayPool);
            } finally {
              if (is != null) {
                // Returns the stream's buffer to byteArrayPool.
                is.release();
              }
              // Called again in finally, after every parser, whether or not it threw.
              rewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * The first result other than -1 wins, so list order sets priority, and an empty list gives -1.
   * A parser that throws ends the loop, and later parsers are not tried. size is read once, so the
   * list must not change while looping.
   */
  private static int getOrientationFromParsers(
      List<ImageHeaderParser> parsers, OrientationParser parser) throws IOException {
    //noinspection ForLoopReplaceableByForEach
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser imageHeaderParser = parsers.get(i);
      final int result = parser.getOrientation(imageHeaderParser);
      if (result != -1) {
        return result;
      }
    }
    return -1;
  }

  /**
   * Returns the type from the first parser that successfully obtains type data from the image or
   * {@link ImageType#UNKNOWN} if none of the parsers are able to determine type data or the list of
   * parsers is empty.
   *
   * @param parsers The list of parsers to use.
   * @param buffer A {@link java.nio.ByteBuffer} to pass to the parsers; it is rewound after each
   *     parser.
   */
  public static ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer buffer)
      throws IOException {
    // A null buffer gives UNKNOWN without consulting any parser.
    if (buffer == null) {
      return ImageType.UNKNOWN;
    }

    return getTypeFromParsers(
        parsers,
        new TypeParser() {
          @Override
          public ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
            try {
              return imageHeaderParser.getType(buffer);
            } finally {
              // Sits in finally, so it runs after every parser, including one that throws.
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  /**
   * Returns the type from the first parser that successfully obtains type data from the image or
   * {@link ImageType#UNKNOWN} if none of the parsers are able to determine type data or the list of
   * parsers is empty.
   *
   * @param parsers The list of parsers to use.
   * @param is An {@link java.io.InputStream} to read image data from. It is wrapped in a
   *     {@link RecyclableBufferedInputStream} if it does not support {@link InputStream#mark(int)},
   *     and reset after each parser.
   * @param byteArrayPool The {@link ArrayPool} used when the stream has to be wrapped.
   */
  public static ImageType getType(
      List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool)
      throws IOException {

    if (is == null) {
      return ImageType.UNKNOWN;
    }

    // Every parser must start from the same byte, so the stream needs mark and reset. Wrapping
    // adds that support.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // 5 MB read limit before the mark is invalidated
    is.mark(5242880);
    // A final copy is needed because the anonymous class cannot capture the reassigned is.
    final InputStream finalIs = is;

    return getTypeFromParsers(
        parsers,
        new TypeParser() {
          @Override
          public ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
            try {
              return imageHeaderParser.getType(finalIs);
            } finally {
              // Reset sits in finally, so the next parser starts at the mark even after this one
              // throws.
              finalIs.reset();
            }
          }
        });
  }

  public static ImageType getType(
      List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return getTypeFromParsers(
        parsers,
        new TypeParser() {
          @Override
          public ImageType getType(ImageHeaderParser parser) throws IOException {
            // is stays null if opening the stream throws, hence the check before release.
            RecyclableBufferedInputStream is = null;
            try {
              is = new RecyclableBufferedInputStream(
                  new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getType(is);
            } finally {
              if (is != null) {
                is.release();
              }
              // Called again in finally, after every parser, whether or not it threw.
              rewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * The first result other than UNKNOWN wins, so list order sets priority, and an empty list gives
   * UNKNOWN. A parser that throws ends the loop. size is read once, so the list must not change
   * while looping.
   */
  private static ImageType getTypeFromParsers(
      List<ImageHeaderParser> parsers, TypeParser parser) throws IOException {
    //noinspection ForLoopReplaceableByForEach
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser imageHeaderParser = parsers.get(i);
      final ImageType result = parser.getType(imageHeaderParser);
      if (result != ImageType.UNKNOWN) {
        return result;
      }
    }
    return ImageType.UNKNOWN;
  }
}
