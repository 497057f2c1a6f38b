/*
 * Bakes a cuboid model normally and then swaps chosen faces for lists of triangles whose corners
 * are given as normalized UV points inside each face. The bake method isolates each fragmented
 * face by baking it alone, and uses the resulting quad plus its cull bucket as a FaceKey. The
 * fragment method turns each UV triangle into a quad with its last vertex repeated, interpolating
 * position, normal and color from the source corners. The replace method then rebuilds the base
 * collection, giving each matching base quad one queued triangle list in bucket order and failing
 * if any list goes unused.
 */
package com.ixnovik.immersiveloot.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.cuboid.CuboidModel;
import net.minecraft.client.resources.model.cuboid.CuboidModelElement;
import net.minecraft.client.resources.model.cuboid.UnbakedCuboidGeometry;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.util.context.ContextMap;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Bakes cuboid geometry and replaces faces listed under "face_fragments" with
 * the triangle fragments described in the recipe.
 */
final class FaceFragmentBaker {
   /**
    * Splits the four source corners into the triangles 0-1-2 and 0-2-3; weights tries them in that
    * order to find which one holds a UV point.
    */
   private static final int[][] RASTER_TRIANGLES={{0,1,2},{0,2,3}};

   private FaceFragmentBaker(){}

   /**
    * Returns true as soon as any object in the "elements" array carries a "face_fragments" key.
    */
   static boolean hasFragments(JsonObject recipe){
      for(JsonElement element:recipe.getAsJsonArray("elements"))
         if(element.getAsJsonObject().has("face_fragments"))return true;
      return false;
   }

   static QuadCollection bake(
         CuboidModel model,JsonObject recipe,TextureSlots textures,ModelBaker baker,
         ModelState state,ModelDebugName name,ContextMap context) {
      // The full bake always runs first, so a recipe without fragments comes back as exactly this
      // collection.
      QuadCollection base=model.geometry().bake(textures,baker,state,name,context);
      if(!hasFragments(recipe))return base;
      if(!(model.geometry() instanceof UnbakedCuboidGeometry geometry))
         throw new IllegalArgumentException("Fragmented recipe is not cuboid geometry");
      JsonArray elements=recipe.getAsJsonArray("elements");
      // JSON elements are matched to parsed elements by index e, so the two lists must be the same
      // length for each mask to reach the element it was written for.
      if(elements.size()!=geometry.elements().size())
         throw new IllegalArgumentException("Fragmented recipe element count changed during parsing");
      // One deque per key because a bucket may hold several equal quads; replace gives each of
      // them the next queued list in insertion order.
      Map<FaceKey,ArrayDeque<List<BakedQuad>>> replacements=new HashMap<>();
      for(int e=0;e<elements.size();++e){
         JsonObject fragments=elements.get(e).getAsJsonObject().has("face_fragments")
               ?elements.get(e).getAsJsonObject().getAsJsonObject("face_fragments"):null;
         if(fragments==null)continue;
         CuboidModelElement source=geometry.elements().get(e);
         for(var fragment:fragments.entrySet()) {
            Direction face=Direction.byName(fragment.getKey());
            if(face==null||!source.faces().containsKey(face))
               throw new IllegalArgumentException("Fragmented unavailable face "+fragment.getKey());
            // Rebuilds the element with only this face, keeping from, to, rotation, shading and
            // light, so that baking it alone yields the same quad the full bake produced for that
            // face.
            CuboidModelElement isolated=new CuboidModelElement(
                  source.from(),source.to(),java.util.Map.of(face,source.faces().get(face)),
                  source.rotation(),source.shadeDirectionOverride(),source.lightEmission());
            QuadCollection baked=new UnbakedCuboidGeometry(java.util.List.of(isolated))
                  .bake(textures,baker,state,name,context);
            if(baked.getAll().size()!=1)throw new IllegalStateException("Unable to isolate fragmented face "+e+"/"+face);
            BakedQuad key=baked.getAll().getFirst();
            // Bucket stays null when the isolated quad is unculled; otherwise it is set to the
            // single direction that holds the quad, matching how replace reads the base buckets.
            Direction bucket=null;
            if(baked.getQuads(null).isEmpty())
               for(Direction candidate:Direction.values())
                  if(!baked.getQuads(candidate).isEmpty()) {
                     if(bucket!=null)throw new IllegalStateException("Isolated fragmented face occupied multiple cull buckets");
                     bucket=candidate;
                  }
            // Insets are optional, looked up by the same face name, and index-aligned with that
            // face's triangle array.
            JsonObject insets=elements.get(e).getAsJsonObject().has("face_fragment_insets")
                  ?elements.get(e).getAsJsonObject().getAsJsonObject("face_fragment_insets"):null;
            JsonArray sourceInsets=insets==null?null:insets.getAsJsonArray(fragment.getKey());
            // Lookup in replace depends on FaceKey equality pairing this isolated quad with the
            // equal quad in the base collection.
            replacements.computeIfAbsent(new FaceKey(key,bucket),ignored->new ArrayDeque<>())
                  .addLast(fragment(key,fragment.getValue().getAsJsonArray(),sourceInsets));
         }
      }
      return replace(base,replacements);
   }

   /** Rebuilds a base quad bucket while preserving each unfragmented face. */
   static QuadCollection replace(QuadCollection base,Map<FaceKey,ArrayDeque<List<BakedQuad>>> replacements) {
      // Counts the equal quads in each bucket of the base bake, keyed the same way as the
      // replacements.
      Map<FaceKey,Integer>available=new HashMap<>();
      for(BakedQuad quad:base.getQuads(null))available.merge(new FaceKey(quad,null),1,Integer::sum);
      for(Direction side:Direction.values())
         for(BakedQuad quad:base.getQuads(side))available.merge(new FaceKey(quad,side),1,Integer::sum);
      for(var entry:replacements.entrySet()) {
         int count=available.getOrDefault(entry.getKey(),0),fragments=entry.getValue().size();
         // Each key must get exactly one mask per equal base quad; for example, two identical
         // quads in the north bucket with one mask queued would fail here rather than replace an
         // arbitrary one.
         if(count!=fragments)throw new IllegalStateException(
               "Ambiguous fragmented source face in cull bucket: "+fragments+" masks for "+count+" equal quads");
      }
      QuadCollection.Builder builder=new QuadCollection.Builder();
      int matched=0;
      // Unculled quads are walked first and then each direction bucket, and each base quad takes
      // at most one list from its deque; a quad with no queued list is copied as is.
      for(BakedQuad quad:base.getQuads(null)) {
         ArrayDeque<List<BakedQuad>>fragments=replacements.get(new FaceKey(quad,null));
         List<BakedQuad>consumed=fragments==null?null:fragments.pollFirst();
         if(consumed==null)builder.addUnculledFace(quad);
         else{
            consumed.forEach(builder::addUnculledFace);
            ++matched;
         }
      }
      for(Direction side:Direction.values())
         for(BakedQuad quad:base.getQuads(side)) {
            ArrayDeque<List<BakedQuad>>fragments=replacements.get(new FaceKey(quad,side));
            List<BakedQuad>consumed=fragments==null?null:fragments.pollFirst();
            if(consumed==null)builder.addCulledFace(side,quad);
            else{
               consumed.forEach(fragment->builder.addCulledFace(side,fragment));
               ++matched;
            }
         }
      // Counts lists still left in any deque after both passes; the build only happens when this
      // is zero.
      int remaining=replacements.values().stream().mapToInt(ArrayDeque::size).sum();
      if(remaining!=0)
         throw new IllegalStateException("Did not match every fragmented source face: "+remaining+" remain");
      return builder.build();
   }

   /**
    * Same as the three-argument form with every triangle at zero inset.
    */
   static List<BakedQuad> fragment(BakedQuad source,JsonArray fragments){
      return fragment(source,fragments,null);
   }

   /**
    * UV masks are normalized to the baked source rectangle; inset distances are
    * in model units (1/16 block) and move the fragment against the face normal.
    */
   static List<BakedQuad> fragment(BakedQuad source,JsonArray fragments,JsonArray insets){
      if(insets!=null&&insets.size()!=fragments.size())
         throw new IllegalArgumentException("Face fragment inset count does not match triangles");
      // Reads the four baked corner UVs and their bounding box, which is the rectangle the
      // normalized fragment coordinates refer to.
      float[]u=new float[4],v=new float[4];
      float minU=Float.POSITIVE_INFINITY,minV=Float.POSITIVE_INFINITY,
            maxU=Float.NEGATIVE_INFINITY,maxV=Float.NEGATIVE_INFINITY;
      for(int i=0;i<4;++i){
         u[i]=UVPair.unpackU(source.packedUV(i));v[i]=UVPair.unpackV(source.packedUV(i));
         minU=Math.min(minU,u[i]);maxU=Math.max(maxU,u[i]);
         minV=Math.min(minV,v[i]);maxV=Math.max(maxV,v[i]);
      }
      // A zero-width or zero-height UV range would divide by zero in the normalization below.
      if(!(maxU>minU&&maxV>minV))throw new IllegalArgumentException("Degenerate baked UV for face fragments");
      double[]n0=new double[4],n1=new double[4];
      for(int i=0;i<4;++i){
         // Maps each corner into 0..1; for example, with u spanning 0.25 to 0.5, a corner at u=0.5
         // becomes 1 and one at 0.25 becomes 0.
         n0[i]=(u[i]-minU)/(maxU-minU);n1[i]=(v[i]-minV)/(maxV-minV);
      }
      boolean sharedNormals=allNormalsEqual(source),sharedColors=allColorsEqual(source);
      // Finds the largest triangle formed by corner 0 and two other corners in normalized UV; if
      // even that area is near zero, the corners are collinear and no point could be placed from
      // them.
      int i0=0,i1=-1,i2=-1;double areaSum=0;
      for(int i=1;i<4;++i)for(int j=i+1;j<4;++j){
         double area=Math.abs((n0[i]-n0[0])*(n1[j]-n1[0])-(n1[i]-n1[0])*(n0[j]-n0[0]));
         if(area>areaSum){areaSum=area;i1=i;i2=j;}
      }
      if(areaSum<=1.0e-16)throw new IllegalArgumentException("Non-affine baked UV for face fragments");
      // The face normal is the cross product of the diagonals (corner 2 minus 0) and (corner 3
      // minus 1), which works for any corner order that keeps the quad's winding.
      Vector3f face=new Vector3f(source.position2()).sub(source.position0())
            .cross(new Vector3f(source.position3()).sub(source.position1()));
      if(face.lengthSquared()<=1.0e-12f)throw new IllegalArgumentException("Degenerate baked face normal for fragments");
      face.normalize();
      ArrayList<BakedQuad>result=new ArrayList<>(fragments.size());
      for(int t=0;t<fragments.size();++t){
         JsonArray tri=fragments.get(t).getAsJsonArray();
         if(tri.size()!=3)throw new IllegalArgumentException("Face fragment is not a triangle");
         // Insets are in model units, one per triangle, and must be finite and not negative.
         double inset=insets==null?0d:insets.get(t).getAsDouble();
         if(!Double.isFinite(inset)||inset<0d)throw new IllegalArgumentException("Invalid face fragment inset");
         double[][]uv=new double[3][2];
         for(int vi=0;vi<3;++vi){
            JsonArray a=tri.get(vi).getAsJsonArray();
            double fu=a.get(0).getAsDouble(),fv=a.get(1).getAsDouble();
            // Each corner must be a finite pair inside the normalized face, both values in 0..1.
            if(!Double.isFinite(fu)||!Double.isFinite(fv)||fu<0||fu>1||fv<0||fv>1)
               throw new IllegalArgumentException("Fragment UV outside normalized face");
            uv[vi][0]=fu;uv[vi][1]=fv;
         }
         // Half the UV cross product is the triangle's area in normalized space; near-zero
         // triangles are rejected rather than skipped.
         if(Math.abs((uv[1][0]-uv[0][0])*(uv[2][1]-uv[0][1])
               -(uv[1][1]-uv[0][1])*(uv[2][0]-uv[0][0]))*.5<=1.0e-12)
            throw new IllegalArgumentException("Degenerate face fragment");
         Vertex[]vertices=new Vertex[3];
         for(int vi=0;vi<3;++vi){
            double fu=uv[vi][0],fv=uv[vi][1];
            Vertex vertex=interpolate(source,n0,n1,i0,i1,i2,fu,fv,
                  (float)(minU+fu*(maxU-minU)),(float)(minV+fv*(maxV-minV)),
                  sharedNormals,sharedColors,face);
            if(inset>0d){
               // Converts model units to blocks, so an inset of 1 moves the vertex 0.0625 against
               // the face normal.
               float distance=(float)(inset/16d);
               vertex=new Vertex(new Vector3f(vertex.position).add(
                     -face.x()*distance,-face.y()*distance,-face.z()*distance),
                     vertex.uv,vertex.normal,vertex.color);
            }
            vertices[vi]=vertex;
         }
         double ux=vertices[1].position.x()-vertices[0].position.x(),
               uy=vertices[1].position.y()-vertices[0].position.y(),
               uz=vertices[1].position.z()-vertices[0].position.z(),
               vx=vertices[2].position.x()-vertices[0].position.x(),
               vy=vertices[2].position.y()-vertices[0].position.y(),
               vz=vertices[2].position.z()-vertices[0].position.z();
         // Cross product of the two model-space edges; its direction is checked against the face
         // normal below.
         double cx=uy*vz-uz*vy,cy=uz*vx-ux*vz,cz=ux*vy-uy*vx;
         // Zero-area or edge-on fragments are skipped
         if(Math.sqrt(cx*cx+cy*cy+cz*cz)<=1.0e-12)continue;
         double dot=cx*face.x()+cy*face.y()+cz*face.z();
         // A dot product near zero means the triangle stands edge-on to the source face, so
         // nothing is emitted for it.
         if(Math.abs(dot)<=1.0e-12)continue;
         // Swapping vertices 1 and 2 makes the triangle's winding agree with the source face
         // normal.
         if(dot<0d){Vertex temp=vertices[1];vertices[1]=vertices[2];vertices[2]=temp;}
         BakedNormals normals=sharedNormals?source.bakedNormals()
               :BakedNormals.of(vertices[0].normal,vertices[1].normal,vertices[2].normal,vertices[2].normal);
         BakedColors colors=sharedColors?source.bakedColors()
               :BakedColors.of(vertices[0].color,vertices[1].color,vertices[2].color,vertices[2].color);
         // The triangle is stored as a quad with vertex 2 repeated as the fourth corner, keeping
         // the source direction and material.
         result.add(new BakedQuad(
               vertices[0].position,vertices[1].position,vertices[2].position,vertices[2].position,
               vertices[0].uv,vertices[1].uv,vertices[2].uv,vertices[2].uv,
               source.direction(),source.materialInfo(),normals,colors));
      }
      // Fragments skipped above leave no entry, so the list can be shorter than the JSON array or
      // empty.
      return List.copyOf(result);
   }

   private static Vertex interpolate(
         BakedQuad source,double[]u,double[]v,int p0,int p1,int p2,double fu,double fv,
         float sourceU,float sourceV,boolean sharedNormals,boolean sharedColors,Vector3fc faceNormal){
      // A fragment point whose normalized UV bit-matches a source corner takes that corner's
      // position, UV, normal and color unchanged, with no rounding from interpolation.
      for(int i=0;i<4;++i)
         if(Double.doubleToLongBits(u[i])==Double.doubleToLongBits(fu)
               &&Double.doubleToLongBits(v[i])==Double.doubleToLongBits(fv))
            return new Vertex(source.position(i),source.packedUV(i),
                  source.bakedNormals().normal(i),source.bakedColors().color(i));
      // Otherwise position is the weighted sum of corners with nonzero weight, while normal and
      // color are either shared or blended with the same weights.
      double[]w=weights(u,v,fu,fv);
      Vector3f position=new Vector3f();
      for(int i=0;i<4;++i)if(w[i]!=0d)position.fma((float)w[i],source.position(i));
      return new Vertex(position,UVPair.pack(sourceU,sourceV),
            sharedNormals?source.bakedNormals().normal(0):normal(source,w,faceNormal),
            sharedColors?source.bakedColors().color(0):color(source,w));
   }

   /**
    * Barycentric weights for a normalized UV point, taken from the first raster triangle that
    * contains it within a 1e-6 tolerance; the corner outside that triangle gets weight 0. For
    * example, the midpoint of corners a and c gives wa=wc=0.5 and wb=0.
    */
   private static double[]weights(double[]u,double[]v,double fu,double fv){
      for(int[]tri:RASTER_TRIANGLES){
         int a=tri[0],b=tri[1],c=tri[2];
         double denom=(v[b]-v[c])*(u[a]-u[c])+(u[c]-u[b])*(v[a]-v[c]);
         // A triangle whose UVs are collinear cannot give weights, so the other triangle is tried.
         if(Math.abs(denom)<=1.0e-16)continue;
         double wa=((v[b]-v[c])*(fu-u[c])+(u[c]-u[b])*(fv-v[c]))/denom;
         double wb=((v[c]-v[a])*(fu-u[c])+(u[a]-u[c])*(fv-v[c]))/denom;
         double wc=1d-wa-wb;
         if(wa>=-1.0e-6&&wb>=-1.0e-6&&wc>=-1.0e-6
               &&wa<=1.000001&&wb<=1.000001&&wc<=1.000001){
            double[]result=new double[4];result[a]=wa;result[b]=wb;result[c]=wc;return result;
         }
      }
      throw new IllegalArgumentException("Fragment UV is outside the baked source quad");
   }

   /**
    * Returns 0 when all four corners are unspecified; otherwise each unspecified corner uses the
    * face normal in the weighted sum, and a blend that cancels to zero length is rejected.
    */
   private static int normal(BakedQuad source,double[]w,Vector3fc face){
      int[]packed=new int[4];boolean all=true;
      for(int i=0;i<4;++i){packed[i]=source.bakedNormals().normal(i);all&=BakedNormals.isUnspecified(packed[i]);}
      if(all)return 0;
      Vector3f result=new Vector3f();
      for(int i=0;i<4;++i){
         if(w[i]==0d)continue;
         Vector3f normal=BakedNormals.isUnspecified(packed[i])?new Vector3f(face):BakedNormals.unpack(packed[i],null);
         result.fma((float)w[i],normal);
      }
      if(result.lengthSquared()<=1.0e-12f)throw new IllegalArgumentException("Interpolated fragment normal is zero");
      return BakedNormals.pack(result);
   }

   /**
    * Blends each ARGB byte separately; for example, alpha 255 and 0 at weights 0.5 each gives
    * 127.5, which rounds to 128.
    */
   private static int color(BakedQuad source,double[]w){
      double a=0,r=0,g=0,b=0;
      for(int i=0;i<4;++i){
         if(w[i]==0d)continue;
         int c=source.bakedColors().color(i);
         a+=((c>>>24)&0xff)*w[i];r+=((c>>>16)&0xff)*w[i];
         g+=((c>>>8)&0xff)*w[i];b+=(c&0xff)*w[i];
      }
      return channel(a)<<24|channel(r)<<16|channel(g)<<8|channel(b);
   }

   /**
    * Rounds and clamps to 0..255 so weights just outside 0..1 from the tolerance cannot overflow a
    * byte.
    */
   private static int channel(double value){return Math.max(0,Math.min(255,(int)Math.round(value)));}

   /**
    * When all four packed normals match, fragments reuse the source's baked normals and skip
    * per-vertex interpolation; allColorsEqual does the same for colors.
    */
   private static boolean allNormalsEqual(BakedQuad q){
      int n=q.bakedNormals().normal(0);return q.bakedNormals().normal(1)==n
            &&q.bakedNormals().normal(2)==n&&q.bakedNormals().normal(3)==n;
   }

   private static boolean allColorsEqual(BakedQuad q){
      int c=q.bakedColors().color(0);return q.bakedColors().color(1)==c
            &&q.bakedColors().color(2)==c&&q.bakedColors().color(3)==c;
   }

   /** Identifies a baked quad by its content within a cull bucket. */
   record FaceKey(BakedQuad quad,Direction cull){}

   /**
    * One fragment corner: model-space position, packed atlas UV, packed normal and ARGB color.
    */
   private record Vertex(Vector3fc position,long uv,int normal,int color){}
}
