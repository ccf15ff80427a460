/*
 * Draws REI's overlay on top of this mod's screens after each of them renders. The singleton
 * registers its render hook once, in its constructor. onApplied and onRemoved swap the sink that
 * the hook reads, so nothing is drawn before REI applies the overlay or after REI removes it.
 */
package me.welbevik.unbound.compat.rei;

import dev.architectury.event.events.client.ClientGuiEvent;

import me.welbevik.unbound.compat.viewer.Windows;
import me.shedaniel.rei.api.client.REIRuntime;
import me.shedaniel.rei.api.client.gui.compat.GuiGraphics;
import me.shedaniel.rei.api.client.registry.screen.OverlayRendererProvider;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

final class CanvasOverlay implements OverlayRendererProvider {
  static final CanvasOverlay INSTANCE = new CanvasOverlay();

  private OverlayRendererProvider.@Nullable Sink sink;

  private CanvasOverlay() {
    ClientGuiEvent.RENDER_POST.register(
        (screen, graphics, mouseX, mouseY, delta) -> {
          // Reading the field once means the null check and both render calls use the same sink.
          OverlayRendererProvider.Sink sink = this.sink;
          // Skips screens that Windows.ours rejects, any screen other than the one now shown, and
          // frames in which REI has no overlay.
          if (sink == null
              || !Windows.ours(screen)
              || screen != Minecraft.getInstance().gui.screen()
              || REIRuntime.getInstance().getOverlay().isEmpty()) {
            return;
          }
          GuiGraphics rei = GuiGraphics.of(graphics);
          sink.render(rei, mouseX, mouseY, delta);
          sink.lateRender(rei, mouseX, mouseY, delta);
        });
  }

  @Override
  public void onApplied(OverlayRendererProvider.Sink sink) {
    this.sink = sink;
  }

  @Override
  public void onRemoved() {
    this.sink = null;
  }
}
