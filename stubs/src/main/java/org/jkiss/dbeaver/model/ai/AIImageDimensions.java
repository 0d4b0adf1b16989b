// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

public record AIImageDimensions(int width, int height) {
    /** Reads the size from the image header with the JDK's readers (PNG, JPEG, GIF, ...). */
    public static AIImageDimensions read(byte[] bytes) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IllegalArgumentException("Unknown image format");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                return new AIImageDimensions(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        }
    }
}
