// Stand-in for the SDK's HTTPS endpoints (settings, avatars, uploads, GIFs, helpdesk pages), used by tests and the example; not part of the library.
package standin;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Netty handler placed after the HTTP codec of netty-socketio's pipeline. A socket.io request on
 * "/&lt;websiteId&gt;/" is handed on to netty-socketio on its own context "/socket.io/" with the website id
 * as the query parameter "website"; every other request is answered here, one per connection.
 */
final class HttpRoutes extends ChannelInboundHandlerAdapter {

    private final StandInServer server;

    HttpRoutes(StandInServer server) {
        this.server = server;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof FullHttpRequest)) {
            ctx.fireChannelRead(msg);
            return;
        }
        FullHttpRequest req = (FullHttpRequest) msg;
        QueryStringDecoder query = new QueryStringDecoder(req.uri());
        String[] p = query.path().substring(1).split("/", -1);
        if (query.parameters().containsKey("EIO")) {
            if (p.length == 2 && p[1].isEmpty() && server.websites.containsKey(p[0])) {
                req.setUri("/socket.io/" + req.uri().substring(req.uri().indexOf('?'))
                        + "&website=" + URLEncoder.encode(p[0], StandardCharsets.UTF_8));
                ctx.fireChannelRead(req);
            } else {
                req.release();
                reply(ctx, HttpResponseStatus.NOT_FOUND, "text/plain", "no such relay".getBytes());
            }
            return;
        }
        try {
            route(ctx, req, p);
        } finally {
            req.release();
        }
    }

    private void route(ChannelHandlerContext ctx, FullHttpRequest req, String[] p) throws IOException {
        String method = req.method().name();
        String first = p[0];
        if (method.equals("GET") && first.equals("client") && p.length >= 4 && p[1].equals("website")) {
            StandInServer.Website website = server.websites.get(p[2]);
            if (website != null && p.length == 5 && p[3].equals("prelude") && p[4].isEmpty()) {
                json(ctx, StandInServer.map("socket", true, "timestamp", System.currentTimeMillis()));
                return;
            }
            if (website != null && p.length == 4 && p[3].isEmpty()) {
                String text = StandInServer.JSON.writeValueAsString(website.settings)
                        .replace("{base}", server.getUrl())
                        .replace("{host}", server.getUrl().substring("https://".length()));
                reply(ctx, HttpResponseStatus.OK, "application/json", text.getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (method.equals("GET") && first.equals("avatar") && p.length == 5 && p[4].isEmpty()) {
            // avatar/website/<websiteId>/<size>/ and avatar/operator/<userId>/<size>/
            boolean known = p[1].equals("website") ? server.websites.containsKey(p[2])
                    : p[1].equals("operator") && isOperator(p[2]);
            if (known && p[3].matches("\\d{1,4}")) {
                int size = Math.max(2, Math.min(512, Integer.parseInt(p[3])));
                reply(ctx, HttpResponseStatus.OK, "image/png", image("png", size, size, colorOf(p[2]), null));
                return;
            }
        } else if (method.equals("PUT") && first.equals("upload") && p.length == 2) {
            StandInServer.Upload upload = server.uploads.get(p[1]);
            String token = new QueryStringDecoder(req.uri()).parameters().getOrDefault("token", List.of("")).get(0);
            if (upload == null || !upload.token.equals(token)) {
                reply(ctx, HttpResponseStatus.FORBIDDEN, "text/plain", "bad signature".getBytes());
            } else if (req.content().readableBytes() > upload.sizeLimit) {
                reply(ctx, HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE, "text/plain", "too large".getBytes());
            } else {
                String type = req.headers().get(HttpHeaderNames.CONTENT_TYPE);
                upload.contentType = type != null ? type : upload.type;
                upload.bytes = ByteBufUtil.getBytes(req.content());
                reply(ctx, HttpResponseStatus.OK, "text/plain", new byte[0]);
            }
            return;
        } else if (method.equals("GET") && first.equals("files") && p.length == 3) {
            StandInServer.Upload upload = server.uploads.get(p[1]);
            if (upload != null && upload.bytes != null && upload.name.equals(p[2])) {
                reply(ctx, HttpResponseStatus.OK, upload.contentType, upload.bytes);
                return;
            }
        } else if (method.equals("GET") && first.equals("gifs") && p.length == 2 && p[1].endsWith(".gif")) {
            String name = p[1].substring(0, p[1].length() - ".gif".length());
            for (Map<String, Object> gif : server.gifs) {
                if (name.equals(gif.get("name"))) {
                    Color color = Color.decode(String.valueOf(gif.get("color")));
                    reply(ctx, HttpResponseStatus.OK, "image/gif", image("gif", 96, 64, color, Color.WHITE));
                    return;
                }
            }
        } else if (method.equals("GET") && p.length == 3 && p[1].equals("article")) {
            // <helpdesk>/<locale>/article/<slug>, the helpdesk channel being this host
            for (StandInServer.Website website : server.websites.values()) {
                for (Map<String, Object> a : website.articles) {
                    if (p[0].equals(a.get("locale")) && p[2].equals(a.get("slug"))) {
                        String html = "<!DOCTYPE html><html lang=\"" + a.get("locale") + "\"><head><meta charset=\"utf-8\"><title>"
                                + a.get("title") + "</title></head><body><h1>" + a.get("title") + "</h1><p>"
                                + a.get("body") + "</p></body></html>";
                        reply(ctx, HttpResponseStatus.OK, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
            }
        }
        reply(ctx, HttpResponseStatus.NOT_FOUND, "text/plain", "not found".getBytes());
    }

    private boolean isOperator(String userId) {
        for (StandInServer.Website website : server.websites.values()) {
            for (Map<String, Object> o : website.operators()) {
                if (userId.equals(o.get("user_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A colour made from the id, so each website and operator keeps its own. */
    private static Color colorOf(String id) {
        return Color.getHSBColor((id.hashCode() & 0xffff) / 65536f, 0.5f, 0.8f);
    }

    /** A plain image in this format ("png" or "gif"), with a centred disc when a second colour is given. */
    private static byte[] image(String format, int width, int height, Color background, Color disc) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        if (disc != null) {
            int d = Math.min(width, height) / 2;
            g.setColor(disc);
            g.fillOval((width - d) / 2, (height - d) / 2, d, d);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void json(ChannelHandlerContext ctx, Object value) throws IOException {
        reply(ctx, HttpResponseStatus.OK, "application/json", StandInServer.JSON.writeValueAsBytes(value));
    }

    private static void reply(ChannelHandlerContext ctx, HttpResponseStatus status, String type, byte[] body) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
        res.headers().set(HttpHeaderNames.CONNECTION, "close");
        ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }
}
