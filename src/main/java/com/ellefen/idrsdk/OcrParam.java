/*
 * Input for an OCR request: a url, which wins when non-empty, or a local image file.
 */
package com.ellefen.idrsdk;

import java.io.File;

public class OcrParam {
    public String url;
    public File file;

    @Override
    public String toString() {
        return "OcrParam{" +
                "url='" + url + '\'' +
                ", file=" + file +
                '}';
    }

}
