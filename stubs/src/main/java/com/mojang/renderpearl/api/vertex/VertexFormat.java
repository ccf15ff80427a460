// Stand-in for the renderpearl VertexFormat: named vertex elements with their byte offsets.
package com.mojang.renderpearl.api.vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public final class VertexFormat {
    private final List<Element> elements;
    private final int vertexSize;

    private VertexFormat(List<Element> elements, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Element> getElements() {
        return elements;
    }

    public Element getElement(String name) {
        for (Element element : elements) {
            if (element.name().equals(name)) {
                return element;
            }
        }
        throw new NoSuchElementException(name);
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public record Element(String name, int offset, int size) {
    }

    public static final class Builder {
        private final List<Element> elements = new ArrayList<>();
        private int size;

        public Builder add(String name, int bytes) {
            elements.add(new Element(name, size, bytes));
            size += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, size);
        }
    }
}
