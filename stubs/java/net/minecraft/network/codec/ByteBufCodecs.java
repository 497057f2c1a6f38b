// Stand-in for the host's ByteBufCodecs, written from the project's calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

/** Stream codecs of plain values. */
public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buffer, value) -> buffer.writeByte(value),
            ByteBuf::readByte);

    private ByteBufCodecs() {
    }
}
