package com.sytelix.justreplay.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.sytelix.justreplay.editor.ActorAnimator;
import com.sytelix.justreplay.editor.ActorPlacement;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.gui.ui.Anim;
import com.sytelix.justreplay.gui.ui.Icon;
import com.sytelix.justreplay.gui.ui.Paint;
import com.sytelix.justreplay.gui.ui.Theme;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * In-world placement tool: the editor closes and the block under the crosshair becomes the target of
 * the pending action (seat, bed or walking destination). The tool shows a floating help panel, an
 * outline on the targeted block and a ghost box with a direction arrow at the reachable spot.
 *
 * <p>While active, left click confirms, right click turns by 90° and the mouse wheel rotates the spot.
 */
public final class PlacementTool {

	/**
	 * Degrees added per wheel notch; Shift switches to FINE_STEP.
	 */
	private static final float STEP = 15f;
	private static final float FINE_STEP = 2f;

	/**
	 * Only one tool exists at a time. update() and finish() reset this to null, so callers check
	 * it again after either call.
	 */
	private static PlacementTool active;

	private final EditorScreen editor;
	private final ReplaySession session;
	private final ReplayProject.ActorData actor;
	private final ActorPlacement.Kind kind;
	private final boolean isNew;
	/**
	 * Fixed when the tool starts. The player's rotation lives in offset and is added on top, so
	 * baseYaw is never changed.
	 */
	private final float baseYaw;
	/** Activation time: clicks within a short grace period after opening are ignored. */
	private final long startedAt = Anim.now();
	/**
	 * Accumulated degrees from the wheel and right click; never wrapped, so it can grow past 360.
	 */
	private float offset;
	private ActorPlacement.Spot spot;
	/** Timestamp of the last "reject" feedback, used to flash the reason. */
	private long refusedAt;

	private PlacementTool(EditorScreen editor, ReplaySession session, ReplayProject.ActorData actor, ActorPlacement.Kind kind,
							boolean isNew, float baseYaw) {
		this.editor = editor;
		this.session = session;
		this.actor = actor;
		this.kind = kind;
		this.isNew = isNew;
		this.baseYaw = baseYaw;
	}

	// === Lifecycle ============================================================

	public static boolean isActive() {
		return active != null;
	}

	public static PlacementTool active() {
		return active;
	}

	public ReplayProject.ActorData actor() {
		return actor;
	}

	/** Latest computed target, or null if nothing is targeted yet. */
	public ActorPlacement.Spot spot() {
		return spot;
	}

	/**
	 * Enters placement mode. Forces the actor visible. A new actor, a walking destination or an actor
	 * without entity faces away from the camera; otherwise the entity's current heading is kept.
	 */
	public static void start(EditorScreen editor, ReplaySession session, ReplayProject.ActorData actor,
								ActorPlacement.Kind kind, boolean isNew) {
		Minecraft mc = Minecraft.getInstance();
		if (active != null) {
			// finish(false) drops the previous tool's new actor and reopens the editor. The
			// setScreen(null) below then closes the editor again.
			active.finish(false); // don't chain two tools: close the previous one cleanly
		}
		if (!actor.visible) {
			actor.visible = true;
			session.actors().refresh(actor);
		}
		Entity entity = session.actors().entityOf(actor);
		float cameraYaw = mc.gameRenderer.getMainCamera().yRot();
		// Example: a camera yaw of 30 gives a base yaw of 210, the opposite of the camera's
		// heading.
		float baseYaw = isNew || entity == null || kind == ActorPlacement.Kind.WALK_TO
				? cameraYaw + 180f : entity.getYRot();
		active = new PlacementTool(editor, session, actor, kind, isNew, baseYaw);
		// Closing the screen frees the crosshair for world aiming. The immediate update() gives
		// spot a value before the first frame.
		mc.setScreen(null);
		active.update();
	}

	/**
	 * Computes the target of an action from an already-resolved hit, without preview or persistence:
	 * the tool mode and {@link #placeAt} share this logic.
	 */
	static ActorPlacement.Spot spotFor(ActorPlacement.Kind kind, BlockHitResult hit, Entity ghost,
								float yaw, float offset, boolean snap) {
		return switch (kind) {
			case SIT -> ActorPlacement.seat(hit, yaw, offset);
			/*
			 * Not a bed: fall back to an invalid standing spot at the ground position, so the
			 * ghost still shows where the pointer is.
			 */
			case BED -> {
				ActorPlacement.Spot bed = ActorPlacement.bed(hit, ghost);
				if (bed.valid()) {
					yield bed;
				}
				// Seats receive yaw and offset separately; the ground paths receive their sum.
				ActorPlacement.Spot ground = ActorPlacement.ground(hit, yaw + offset, snap);
				yield new ActorPlacement.Spot(ground.x(), ground.y(), ground.z(), ground.yaw(),
						ActorAnimator.PreviewPose.STAND, null, false);
			}
			case WALK_TO -> ActorPlacement.ground(hit, yaw + offset, snap);
			// Any other kind is treated like WALK_TO.
			default -> ActorPlacement.ground(hit, yaw + offset, snap);
		};
	}

	/**
	 * One-shot placement: resolves the target from {@code hit} and applies the action (seat, bed or
	 * walking destination) to {@code actor} immediately. Returns the computed spot (invalid if nothing
	 * valid is targeted, in which case nothing is applied).
	 */
	public static ActorPlacement.Spot placeAt(ReplaySession session, ReplayProject.ActorData actor,
											ActorPlacement.Kind kind, BlockHitResult hit, float yaw) {
		// One-shot placement uses no rotation offset and no snapping.
		ActorPlacement.Spot spot = spotFor(kind, hit, session.actors().entityOf(actor), yaw, 0f, false);
		if (spot.valid()) {
			ActorPlacement.apply(actor, kind, spot, session.playback().cursor());
			session.saveProject();
		}
		return spot;
	}

	/** Whether the crosshair should outline the block: seats and beds. */
	private static boolean outline(ActorPlacement.Kind kind) {
		return kind == ActorPlacement.Kind.SIT || kind == ActorPlacement.Kind.BED;
	}

	/** Recomputes the target spot from the current crosshair + orientation offset + live entity pose. */
	private void update() {
		// This can end the tool as a side effect. Anyone calling update() must then check active
		// before using this instance.
		if (ReplaySession.current() != session || !ReplaySession.isRunning() || VideoExporter.isActive()) {
			// Session gone or exporting: let go of the actor, no anchored preview.
			session.actors().clearPreview();
			active = null;
			return;
		}
		BlockHitResult hit = ActorPlacement.crosshair(outline(kind));
		this.spot = spotFor(kind, hit, session.actors().entityOf(actor), baseYaw, offset,
				Minecraft.getInstance().hasControlDown());
		session.actors().setPreview(actor, spot);
	}

	/** Wheel: rotate the spot's orientation; Shift = fine step, otherwise 15° steps. */
	private void rotate(double scroll) {
		float step = Minecraft.getInstance().hasShiftDown() ? FINE_STEP : STEP;
		// signum makes any scroll size one step, so trackpad deltas don't overshoot. A zero delta
		// changes nothing.
		offset += (float) Math.signum(scroll) * step;
	}

	/**
	 * Confirms placement: persistent action. A refusal (no valid target) keeps the tool open and
	 * only records the time so the rejection reason flashes.
	 */
	public void confirm() {
		update(); // apply the latest aim (mouse up may precede the next render frame)
		if (active != this) {
			return; // the update above ended the tool (session gone or exporting)
		}
		if (spot == null || !spot.valid()) {
			refusedAt = Anim.now();
			return;
		}
		ActorPlacement.apply(actor, kind, spot, session.playback().cursor());
		session.saveProject();
		finish(true);
	}

	/** Cancels without persisting anything (except a new actor, removed entirely). */
	public void cancel() {
		if (active == this) {
			finish(false);
		}
	}

	/**
	 * active is cleared before setScreen(editor), so the screen-opening hook finds no tool and
	 * doesn't act on the editor.
	 */
	private void finish(boolean placed) {
		session.actors().clearPreview();
		if (!placed && isNew) {
			session.actors().remove(actor);
			session.project().actors.remove(actor);
			session.saveProject();
		}
		active = null;
		// null tells the editor the new actor was discarded.
		editor.afterPlacement(!placed && isNew ? null : actor);
		Minecraft.getInstance().setScreen(editor);
	}

	// === Input + render ================================================

	/** Called once per render frame: updates the target. */
	public static void onRenderFrame() {
		if (active != null) {
			active.update();
		}
	}

	/** True when the tool drives input: no screen and no overlay open. */
	private static boolean placing() {
		Minecraft mc = Minecraft.getInstance();
		return active != null && mc.screen == null && mc.getOverlay() == null;
	}

	/** True (consume) while the tool is targeting: the wheel rotates the entity, not the hotbar. */
	public static boolean onScroll(double deltaX, double deltaY) {
		if (placing()) {
			// Falls back to horizontal scrolling when there is no vertical delta.
			active.rotate(deltaY != 0 ? deltaY : deltaX);
			return true;
		}
		return false;
	}

	/**
	 * True (consume) while the tool is targeting, for the left and right buttons: left confirms, right
	 * rotates +90°. Presses within 150 ms of opening are ignored.
	 */
	public static boolean onMouse(int button, int action) {
		// Buttons above 1 are passed through. Left and right clicks are consumed even during the
		// grace period and on release, so the game never sees them.
		if (!placing() || button > 1) {
			return false;
		}
		// Action 1 is a press. Presses within 150 ms of start are ignored so the click that opened
		// the tool doesn't confirm it.
		if (action == 1 && Anim.now() - active.startedAt > 150) {
			if (button == 0) {
				active.confirm();
			} else if (button == 1) {
				// A quarter turn added to the same offset as the wheel.
				active.offset += 90f;
			}
		}
		return true;
	}

	/**
	 * A screen other than the editor is opening. The pause screen is consumed and the tool is cancelled
	 * on the next tick (back to the editor); any other screen ends the tool silently, dropping a new actor.
	 */
	public static boolean onScreenOpening(Screen newScreen) {
		PlacementTool tool = active;
		if (tool == null || newScreen == tool.editor) {
			return false;
		}
		if (newScreen instanceof PauseScreen) {
			Minecraft mc = Minecraft.getInstance();
			// Returning true blocks the pause screen. Cancelling runs on the next tick rather than
			// inside the screen change.
			mc.execute(() -> {
				mc.getSoundManager().resume();
				tool.cancel();
			});
			return true;
		}
		// Any other screen ends the tool without reopening the editor. A new actor is discarded,
		// and returning false lets the screen open.
		tool.session.actors().clearPreview();
		if (tool.isNew) {
			tool.session.actors().remove(tool.actor);
			tool.session.project().actors.remove(tool.actor);
		}
		active = null;
		return false;
	}

	/** Outline on the targeted BLOCK, ghost on the reachable SPOT. World space, camera-translated. */
	public static void onRenderLevel(Camera camera, PoseStack pose) {
		PlacementTool tool = active;
		if (tool == null || tool.spot == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		ActorPlacement.Spot p = tool.spot;
		Vec3 cam = camera.position();
		pose.pushPose();
		// Boxes are built in world coordinates. Shifting by the camera position draws them
		// relative to the viewer.
		pose.translate(-cam.x, -cam.y, -cam.z);
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
		// Light blue when the spot is valid, red when it is not.
		float r = p.valid() ? 0.35f : 1f, g = p.valid() ? 0.71f : 0.42f, b = p.valid() ? 1f : 0.42f;

		// Outline on the targeted BLOCK (precise shape).
		if (p.block() != null && mc.level != null) {
			VoxelShape shape = mc.level.getBlockState(p.block()).getShape(mc.level, p.block());
			if (!shape.isEmpty()) {
				// The 0.004 inflation keeps the outline just outside the block faces so it isn't
				// hidden by them.
				LineBoxes.box(pose, lines, shape.bounds().move(p.block()).inflate(0.004),
						1f, 0.84f, 0.31f, 1f);
			}
		}

		// Ghost box at the reachable spot, sized like the entity (or like the action's pose).
		Entity entity = tool.session.actors().entityOf(tool.actor);
		// Half-width never drops below 0.2. With no entity, a 0.6 × 1.8 box is used.
		double half = entity != null ? Math.max(0.2, entity.getBbWidth() / 2) : 0.3;
		double height = entity != null ? entity.getBbHeight() : 1.8;
		if (p.pose() == com.sytelix.justreplay.editor.ActorAnimator.PreviewPose.SLEEP) {
			height = 0.3;
		} else if (p.pose() == com.sytelix.justreplay.editor.ActorAnimator.PreviewPose.SIT) {
			// A sitting pose is 0.6 shorter but at least 0.5 tall; for example, 1.8 becomes 1.2.
			height = Math.max(0.5, height - 0.6);
		}
		LineBoxes.box(pose, lines, new AABB(p.x() - half, p.y(), p.z() - half,
				p.x() + half, p.y() + height, p.z() + half), r, g, b, 1f);

		// Approach arrow: spot → chosen orientation, so the rotation is readable at a glance.
		Vec3 dir = Vec3.directionFromRotation(0, p.yaw());
		// Lifted 0.03 so the arrow isn't hidden in the ground.
		Vec3 base = new Vec3(p.x(), p.y() + 0.03, p.z());
		Vec3 tip = base.add(dir.scale(half + 0.6));
		// The horizontal perpendicular to dir. The two barbs go 0.25 back from the tip and 0.18 to
		// each side; with half 0.3, the tip is 0.9 from the spot.
		Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(0.18);
		Vec3 back = tip.subtract(dir.scale(0.25));
		PoseStack.Pose last = pose.last();
		line(lines, last, base, tip, r, g, b);
		line(lines, last, tip, back.add(side), r, g, b);
		line(lines, last, tip, back.subtract(side), r, g, b);

		// Flushes the line batch inside this pass, before the pose is popped.
		buffers.endBatch(RenderTypes.lines());
		pose.popPose();
	}

	private static void line(VertexConsumer consumer, PoseStack.Pose pose, Vec3 a, Vec3 b,
							float r, float g, float blue) {
		LineBoxes.edge(consumer, pose,
				(float) a.x, (float) a.y, (float) a.z, (float) b.x, (float) b.y, (float) b.z,
				r, g, blue, 1f);
	}

	/** 2D: contextual crosshair with verdict color + floating help panel. */
	public static void renderHud(GuiGraphicsExtractor g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		PlacementTool tool = active;
		if (tool == null || mc.screen != null || mc.options.hideGui) {
			return;
		}
		Font font = mc.font;
		int w = g.guiWidth(), h = g.guiHeight();
		int cx = w / 2, cy = h / 2;

		// Crosshair, tinted by verdict (warm white valid / red otherwise), over a dark shadow.
		int color = tool.spot == null || !tool.spot.valid() ? 0xFFFF6B6B : 0xFFF4F7FB;
		// Dark arms are drawn first, shifted one pixel outward, so the tinted cross stays readable
		// on bright blocks.
		g.fill(cx - 5, cy, cx - 1, cy + 1, 0xA0000000);
		g.fill(cx + 2, cy, cx + 6, cy + 1, 0xA0000000);
		g.fill(cx, cy - 5, cx + 1, cy - 1, 0xA0000000);
		g.fill(cx, cy + 2, cx + 1, cy + 6, 0xA0000000);
		g.fill(cx - 4, cy, cx, cy + 1, color);
		g.fill(cx + 1, cy, cx + 5, cy + 1, color);
		g.fill(cx, cy - 4, cx + 1, cy, color);
		g.fill(cx, cy + 1, cx + 1, cy + 5, color);

		// Help panel: kind icon + title and shortcuts, plus the rejection reason when blocked.
		float enter = Anim.easeOutCubic(Anim.progress(tool.startedAt, 220L));
		// An actor with a blank name is shown by its type.
		String who = tool.actor.name.isBlank() ? tool.actor.type : tool.actor.name;
		Component title = Component.translatable("justreplay.place.title." + tool.kind.name().toLowerCase(Locale.ROOT), who);
		Component keys = Component.translatable("justreplay.place.keys");
		// No status line before a first target or while the target is valid.
		Component status = tool.spot == null || tool.spot.valid() ? null
				: Component.translatable(tool.kind == ActorPlacement.Kind.BED ? "justreplay.place.need_bed"
						: "justreplay.place.need_block");
		// Red for 900 ms after a refused confirm, amber otherwise.
		int statusColor = Anim.now() - tool.refusedAt < 900 ? Theme.DANGER : Theme.WARNING;

		// Wrap the shortcut legend on gaps of two or more spaces so it fits narrow windows.
		List<String> keyLines = new ArrayList<>();
		String line = "";
		// Parts are rejoined with three spaces and wrapped at w - 32. A part wider than that still
		// takes a line of its own, and an empty legend yields one empty line.
		for (String part : keys.getString().split(" {2,}")) {
			String joined = line.isEmpty() ? part : line + "   " + part;
			if (!line.isEmpty() && font.width(joined) > w - 32) {
				keyLines.add(line);
				line = part;
			} else {
				line = joined;
			}
		}
		keyLines.add(line);

		int keysW = 0;
		for (String kl : keyLines) {
			keysW = Math.max(keysW, font.width(kl));
		}
		// Fits the title with its icon or the widest legend line, capped at 8 px margins on each
		// side.
		int boxW = Math.min(w - 16, Math.max(font.width(title) + 30, keysW + 16));
		// A 19 px header, then 11 px for each legend line and the status line.
		int boxH = 19 + keyLines.size() * 11 + (status == null ? 0 : 11);
		int bx = (w - boxW) / 2;
		int by = 8 - Math.round((1f - enter) * 6);
		Paint.glass(g, bx, by, boxW, boxH, 7f);

		Icon icon = switch (tool.kind) {
			case SIT -> Icon.ARROW_DOWN;
			case BED -> Icon.CLOCK;
			case WALK_TO -> Icon.PATH;
			default -> Icon.PIN;
		};
		Paint.iconOnText(g, icon, bx + 8, by + 7, 9f, Theme.ACCENT);
		g.text(font, Paint.ellipsize(font, title.getString(), boxW - 30), bx + 21, by + 7, Theme.TEXT, false);
		int ly = by + 19;
		for (String kl : keyLines) {
			g.text(font, Paint.ellipsize(font, kl, boxW - 16), bx + 8, ly, Theme.TEXT_DIM, false);
			ly += 11;
		}
		if (status != null) {
			g.text(font, Paint.ellipsize(font, status.getString(), boxW - 16), bx + 8, ly, statusColor, false);
		}
	}

}
