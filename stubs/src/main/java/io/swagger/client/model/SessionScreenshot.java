/*
 * Stand-in for the generated REST client of the remote-desktop session broker (io.swagger.client):
 * the images (base64 data and format) of a session screenshot. Written from the calls of com.quaronia.dcvsm.
 */
package io.swagger.client.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SessionScreenshot {

    private List<Image> images = new ArrayList<>();

    @Data
    public static class Image {
        private String format;
        private String data;
    }
}
