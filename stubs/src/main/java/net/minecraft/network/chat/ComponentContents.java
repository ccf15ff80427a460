// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own content of one text node.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    ComponentContents EMPTY = new Literal("");

    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }

    record Literal(String text) implements ComponentContents {
        @Override
        public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
            return consumer.accept(text);
        }

        @Override
        public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
            return consumer.accept(style, text);
        }
    }
}
