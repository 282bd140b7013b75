/*
 * Runs a Netty HTTP server with one acceptor thread and a worker group of Netty's default size.
 * Each accepted connection gets its own pipeline that decodes HTTP, aggregates each request into
 * one full message and hands it to a new NettyHttpServerHandler. The initializer reads
 * dispatcherService each time a connection opens, so setPort and setDispatcherService belong
 * before start. stop uses the groups that start creates, so it must follow start.
 */
package com.ellator.saas.client.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于netty的http服务：接收http请求，交给分发业务处理
 * 
 */
public class NettyHttpServer {
    private Logger logger = LoggerFactory.getLogger(NettyHttpServer.class);
    /** 请求体的最大长度，可容纳几MB的文件上传 */
    private static final int MAX_CONTENT_LENGTH = 10 * 1024 * 1024;
    /** 监听端口 */
    private int port = 8080;
    /** 分发业务处理对象 */
    private NettyDispatcherService dispatcherService;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /** 启动服务：绑定端口后返回 */
    public void start() throws InterruptedException {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Order matters: the codec turns bytes into HTTP parts, the aggregator
                        // joins them, and only then does the handler receive the FullHttpRequest
                        // it is typed for.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH),
                                new NettyHttpServerHandler(dispatcherService));
                    }
                });
        // sync blocks until the bind finishes and rethrows a bind failure such as a port already
        // in use. It does not wait for the channel to close, so start returns while the event
        // loops keep serving.
        bootstrap.bind(port).sync();
        logger.info("netty http server started on port {}", port);
    }

    /** 停止服务 */
    public void stop() {
        // shutdownGracefully returns at once without waiting for the threads to finish.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }

    /** 设置监听端口 */
    public void setPort(int port) {
        this.port = port;
    }

    /** 设置分发业务处理对象 */
    public void setDispatcherService(NettyDispatcherService dispatcherService) {
        this.dispatcherService = dispatcherService;
    }
}
