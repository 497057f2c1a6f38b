// Stand-in for the host's LevelRenderer, written from the project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Renders the client's level each frame: the sections around the player are kept and those whose blocks changed
 * are compiled again, the level's render state is extracted and submitted with the mods' custom geometry, and
 * the entities go through their renderers. Nothing is drawn. A level's sections count as rendered once a frame
 * of that level was rendered.
 */
public class LevelRenderer {
    /** Sections kept around the player's section, in each direction. */
    private static final int SECTION_RADIUS = 1;

    private final Minecraft minecraft;
    private final LevelRenderState renderState = new LevelRenderState();
    /**
     * Submitted geometry is dropped in this stub; Minecraft keeps it to draw in the frame.
     */
    private final SubmitNodeCollector collector = (pose, renderType, geometry) -> {
    };
    private ClientLevel renderedLevel;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderLevel(float partialTick) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        SectionRenderDispatcher sections = minecraft.levelExtractor.getSectionRenderDispatcher();
        if (level != renderedLevel) sections.clear();
        Vec3 eye = minecraft.player == null ? Vec3.ZERO : minecraft.player.getEyePosition();
        compileSections(level, sections, SectionPos.of(BlockPos.containing(eye)));

        Vec3 look = minecraft.player == null ? new Vec3(0, 0, 1) : minecraft.player.getLookAngle();
        // The field of view is fixed at 70 degrees and the aspect at 854 by 480 here; Minecraft
        // takes them from the options, the window and the camera.
        Frustum frustum = new Frustum(new Matrix4f().lookAt(0, 0, 0, (float) look.x, (float) look.y, (float) look.z, 0, 1, 0),
                new Matrix4f().perspective((float) Math.toRadians(70), 854F / 480F, 0.05F, 512F));
        frustum.prepare(eye.x, eye.y, eye.z);
        renderState.cameraRenderState.pos = eye;
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(level, new Camera(eye), frustum, renderState));
        minecraft.getEntityRenderDispatcher().render(level, partialTick);
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(renderState, collector, new PoseStack()));
        renderState.reset();
        renderedLevel = level;
    }

    /** Keeps the sections near the player, drops the others, and compiles the new and changed ones. */
    private void compileSections(ClientLevel level, SectionRenderDispatcher sections, SectionPos center) {
        // Only the 3 by 3 by 3 sections around the eye are kept in this stub, while Minecraft
        // keeps the sections within the render distance.
        for (SectionRenderDispatcher.RenderSection section : List.copyOf(sections.sections())) {
            SectionPos origin = section.getOrigin();
            if (Math.abs(origin.x() - center.x()) > SECTION_RADIUS || Math.abs(origin.y() - center.y()) > SECTION_RADIUS
                    || Math.abs(origin.z() - center.z()) > SECTION_RADIUS) sections.remove(origin);
        }
        for (int x = -SECTION_RADIUS; x <= SECTION_RADIUS; x++) {
            for (int y = -SECTION_RADIUS; y <= SECTION_RADIUS; y++) {
                for (int z = -SECTION_RADIUS; z <= SECTION_RADIUS; z++) {
                    sections.getOrCreate(new SectionPos(center.x() + x, center.y() + y, center.z() + z));
                }
            }
        }
        SectionCompiler compiler = new SectionCompiler(minecraft.getModelManager());
        for (SectionRenderDispatcher.RenderSection section : sections.dirtySections()) {
            section.setSectionMesh(compiler.compile(section.getOrigin(), level));
        }
    }

    /** Whether every section of the current level has been rendered: a frame of it was. */
    public boolean hasRenderedAllSections() {
        // True here once any frame of the level was rendered; Minecraft checks instead that no
        // section still waits to be compiled.
        return minecraft.level != null && renderedLevel == minecraft.level;
    }
}
