/*
 * Parses a PMX model file into a vertex count and immutable lists of bones, morphs, rigid bodies
 * and joints. read walks the file once, front to back, through a private little-endian Reader that
 * checks the remaining bytes before every access and throws IOException on underrun. Sections that
 * are not kept (vertex data, faces, textures, materials, display frames) are still consumed, with
 * their byte sizes worked out from the header's index sizes and extra-UV count, so later sections
 * stay aligned. Rigid-body and joint placements are mirrored on Z as they are read, while bone and
 * morph values keep the file's coordinates.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Instances come only from read; the constructor copies each list with List.copyOf, so the
 * accessors return unmodifiable lists, but the Bone, Morph and other elements inside keep public
 * mutable fields.
 */
public final class PMXRuntimeData {
   private final Path path;
   /**
    * Only the count is kept; the per-vertex data itself is skipped during parsing.
    */
   private final int vertexCount;
   private final List<PMXRuntimeData.Bone> bones;
   private final List<PMXRuntimeData.Morph> morphs;
   private final List<PMXRuntimeData.RigidBody> rigidBodies;
   private final List<PMXRuntimeData.Joint> joints;

   private PMXRuntimeData(Path path, int vertexCount, List<PMXRuntimeData.Bone> bones, List<PMXRuntimeData.Morph> morphs, List<PMXRuntimeData.RigidBody> rigidBodies, List<PMXRuntimeData.Joint> joints) {
      this.path = path;
      this.vertexCount = vertexCount;
      this.bones = List.copyOf(bones);
      this.morphs = List.copyOf(morphs);
      this.rigidBodies = List.copyOf(rigidBodies);
      this.joints = List.copyOf(joints);
   }

   public Path path() {
      return this.path;
   }

   public int vertexCount() {
      return this.vertexCount;
   }

   public List<PMXRuntimeData.Bone> bones() {
      return this.bones;
   }

   public List<PMXRuntimeData.Morph> morphs() {
      return this.morphs;
   }

   public List<PMXRuntimeData.RigidBody> rigidBodies() {
      return this.rigidBodies;
   }

   public List<PMXRuntimeData.Joint> joints() {
      return this.joints;
   }

   public static PMXRuntimeData read(Path path) throws IOException {
      if (path == null) {
         throw new IOException("PMX runtime path is null.");
      }
      // The extension check ignores case, so "Model.PMX" passes, but any other suffix fails before
      // the file is opened.
      String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
      if (!name.endsWith(".pmx")) {
         throw new IOException("Not a PMX file: " + path.getFileName());
      }
      if (!Files.exists(path)) {
         throw new IOException("PMX file does not exist: " + path);
      }
      // The whole file is loaded into memory, and every later read goes through this one Reader in
      // file order.
      PMXRuntimeData.Reader r = new PMXRuntimeData.Reader(Files.readAllBytes(path));
      // The magic is read here but checked only after the header block, so a truncated file fails
      // with an EOF error rather than a magic error; any 4 bytes starting with "PMX" pass.
      String magic = r.readAscii(4);
      // format version, not used
      r.readFloat();
      // The header block length is read and its bytes consumed before the size check, so bytes
      // after the first 8 are skipped and the main reader stays aligned for the text fields that
      // follow.
      int dataSize = r.readU8();
      byte[] data = r.readBytes(dataSize);
      if (dataSize < 8) {
         throw new IOException("PMX header block is too short: " + dataSize);
      }
      ByteBuffer hb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
      // The encoding byte selects UTF-16LE for 0 and UTF-8 for 1; any other value fails at the
      // first non-empty string passed to readText.
      int encode = Byte.toUnsignedInt(hb.get());
      // Each extra UV adds 16 bytes (four floats) to every vertex record.
      int addUvNum = Byte.toUnsignedInt(hb.get());
      // Index sizes must be 1, 2 or 4 for readSignedIndex; vertexIndexSize is also used directly
      // as a byte multiplier when skipping faces.
      int vertexIndexSize = Byte.toUnsignedInt(hb.get());
      int textureIndexSize = Byte.toUnsignedInt(hb.get());
      int materialIndexSize = Byte.toUnsignedInt(hb.get());
      int boneIndexSize = Byte.toUnsignedInt(hb.get());
      int morphIndexSize = Byte.toUnsignedInt(hb.get());
      int rigidBodyIndexSize = Byte.toUnsignedInt(hb.get());
      if (!magic.startsWith("PMX")) {
         throw new IOException("Invalid PMX magic in runtime parser: " + magic);
      }
      // Four header strings are read and discarded.
      readText(r, encode);
      readText(r, encode);
      readText(r, encode);
      readText(r, encode);
      int vertexCount = r.readInt();
      if (vertexCount < 0) {
         throw new IOException("Negative PMX vertex count.");
      }
      for(int i = 0; i < vertexCount; ++i) {
         // Each vertex starts with 32 bytes of fixed data (eight 4-byte values), which are
         // skipped.
         r.skip(32L);
         for(int uv = 0; uv < addUvNum; ++uv) {
            r.skip(16L);
         }
         // The weight type decides how many bone indices and weight bytes follow. The indices are
         // read only to move past them at the right width; for example, type 3 reads two indices
         // and then skips 40 bytes.
         int weightType = r.readU8();
         switch(weightType) {
         case 0:
            r.readSignedIndex(boneIndexSize);
            break;
         case 1:
            r.readSignedIndex(boneIndexSize);
            r.readSignedIndex(boneIndexSize);
            r.skip(4L);
            break;
         case 2:
            r.readSignedIndex(boneIndexSize);
            r.readSignedIndex(boneIndexSize);
            r.readSignedIndex(boneIndexSize);
            r.readSignedIndex(boneIndexSize);
            r.skip(16L);
            break;
         case 3:
            r.readSignedIndex(boneIndexSize);
            r.readSignedIndex(boneIndexSize);
            r.skip(40L);
            break;
         case 4:
            r.readSignedIndex(boneIndexSize);
            r.readSignedIndex(boneIndexSize);
            r.readSignedIndex(boneIndexSize);
            r.readSignedIndex(boneIndexSize);
            r.skip(16L);
            break;
         default:
            throw new IOException("Unsupported PMX weight type: " + weightType);
         }
         // Each vertex record ends with one more 4-byte value.
         r.skip(4L);
      }
      int faceVertexCount = r.readInt();
      if (faceVertexCount < 0) {
         throw new IOException("Negative PMX face-vertex count.");
      }
      // The long cast keeps the product from overflowing int; for example, 3000 face indices at 2
      // bytes each skip 6000 bytes.
      r.skip((long)faceVertexCount * vertexIndexSize);
      int textureCount = r.readInt();
      if (textureCount < 0) {
         throw new IOException("Negative PMX texture count.");
      }
      for(int i = 0; i < textureCount; ++i) {
         readText(r, encode);
      }
      int materialCount = r.readInt();
      if (materialCount < 0) {
         throw new IOException("Negative PMX material count.");
      }
      for(int i = 0; i < materialCount; ++i) {
         readText(r, encode);
         readText(r, encode);
         // These 65 bytes are the fixed material block: 16+12+4+12 bytes of floats, 1 flag byte,
         // then 16+4 bytes of edge color and size.
         r.skip(65L);
         r.readSignedIndex(textureIndexSize);
         r.readSignedIndex(textureIndexSize);
         r.skip(1L);
         // Toon mode 0 is followed by a texture index and mode 1 by a single byte; any other value
         // aborts the parse.
         int toonMode = r.readU8();
         if (toonMode == 0) {
            r.readSignedIndex(textureIndexSize);
         } else {
            if (toonMode != 1) {
               throw new IOException("Unsupported PMX toon mode: " + toonMode);
            }
            r.skip(1L);
         }
         // A trailing text and a 4-byte value close each material record.
         readText(r, encode);
         r.skip(4L);
      }
      int boneCount = r.readInt();
      if (boneCount < 0) {
         throw new IOException("Negative PMX bone count.");
      }
      // The initial capacity is capped by the remaining byte count, so a corrupt huge count cannot
      // force a giant allocation before the EOF check fails.
      List<PMXRuntimeData.Bone> bones = new ArrayList<>(Math.min(boneCount, r.bb.remaining()));
      for(int i = 0; i < boneCount; ++i) {
         PMXRuntimeData.Bone bone = new PMXRuntimeData.Bone();
         bone.name = readText(r, encode);
         readText(r, encode);
         // Bone positions are stored as read, without the Z mirror applied to rigid bodies and
         // joints.
         bone.position.set(r.readFloat(), r.readFloat(), r.readFloat());
         bone.parentBoneIndex = r.readSignedIndex(boneIndexSize);
         bone.deformDepth = r.readInt();
         bone.boneFlag = r.readU16();
         // With bit 1 clear, a 12-byte offset vector follows; with it set, a bone index follows.
         // Either way the value is discarded.
         if ((bone.boneFlag & 1) == 0) {
            r.skip(12L);
         } else {
            r.readSignedIndex(boneIndexSize);
         }
         // Either bit 256 or bit 512 brings one shared append index and weight; otherwise the
         // defaults -1 and 0 remain.
         if ((bone.boneFlag & 256) != 0 || (bone.boneFlag & 512) != 0) {
            bone.appendBoneIndex = r.readSignedIndex(boneIndexSize);
            bone.appendWeight = r.readFloat();
         }
         // The optional blocks for bits 1024 (12 bytes), 2048 (24 bytes) and 8192 (4 bytes) are
         // skipped in this fixed order, which must match the file layout.
         if ((bone.boneFlag & 1024) != 0) {
            r.skip(12L);
         }
         if ((bone.boneFlag & 2048) != 0) {
            r.skip(24L);
         }
         if ((bone.boneFlag & 8192) != 0) {
            r.skip(4L);
         }
         // Only bones with bit 32 read the IK target, iteration count, limit and link list; other
         // bones keep an empty ikLinks.
         if ((bone.boneFlag & 32) != 0) {
            bone.ikTargetBoneIndex = r.readSignedIndex(boneIndexSize);
            bone.ikIterationCount = r.readInt();
            bone.ikLimit = r.readFloat();
            int linkCount = r.readInt();
            if (linkCount < 0) {
               throw new IOException("Negative PMX IK link count.");
            }
            for(int lk = 0; lk < linkCount; ++lk) {
               PMXRuntimeData.IKLink link = new PMXRuntimeData.IKLink();
               link.ikBoneIndex = r.readSignedIndex(boneIndexSize);
               // Limit vectors are present only when this byte is nonzero; otherwise limitMin and
               // limitMax stay at zero.
               link.enableLimit = r.readU8() != 0;
               if (link.enableLimit) {
                  link.limitMin.set(r.readFloat(), r.readFloat(), r.readFloat());
                  link.limitMax.set(r.readFloat(), r.readFloat(), r.readFloat());
               }
               bone.ikLinks.add(link);
            }
         }
         bones.add(bone);
      }
      int morphCount = r.readInt();
      if (morphCount < 0) {
         throw new IOException("Negative PMX morph count.");
      }
      List<PMXRuntimeData.Morph> morphs = new ArrayList<>(Math.min(morphCount, r.bb.remaining()));
      for(int i = 0; i < morphCount; ++i) {
         PMXRuntimeData.Morph morph = new PMXRuntimeData.Morph();
         morph.name = readText(r, encode);
         readText(r, encode);
         // One byte before the type is read and discarded.
         r.readU8();
         int morphType = r.readU8();
         int dataCount = r.readInt();
         if (dataCount < 0) {
            throw new IOException("Negative PMX morph element count.");
         }
         PMXRuntimeData.MorphType type;
         // The numeric codes 0 to 10 map in the same order as the MorphType constants; any other
         // code aborts the parse.
         switch(morphType) {
         case 0:
            type = PMXRuntimeData.MorphType.GROUP;
            break;
         case 1:
            type = PMXRuntimeData.MorphType.POSITION;
            break;
         case 2:
            type = PMXRuntimeData.MorphType.BONE;
            break;
         case 3:
            type = PMXRuntimeData.MorphType.UV;
            break;
         case 4:
            type = PMXRuntimeData.MorphType.ADD_UV1;
            break;
         case 5:
            type = PMXRuntimeData.MorphType.ADD_UV2;
            break;
         case 6:
            type = PMXRuntimeData.MorphType.ADD_UV3;
            break;
         case 7:
            type = PMXRuntimeData.MorphType.ADD_UV4;
            break;
         case 8:
            type = PMXRuntimeData.MorphType.MATERIAL;
            break;
         case 9:
            type = PMXRuntimeData.MorphType.FLIP;
            break;
         case 10:
            type = PMXRuntimeData.MorphType.IMPULSE;
            break;
         default:
            throw new IOException("Unsupported PMX morph type: " + morphType);
         }
         morph.morphType = type;
         // Only the list that matches the type is filled. GROUP and FLIP share the
         // index-plus-weight layout and both go into groupMorph.
         switch(morph.morphType) {
         case GROUP:
         case FLIP:
            for(int j = 0; j < dataCount; ++j) {
               PMXRuntimeData.GroupMorph gm = new PMXRuntimeData.GroupMorph();
               gm.morphIndex = r.readSignedIndex(morphIndexSize);
               gm.weight = r.readFloat();
               morph.groupMorph.add(gm);
            }
            break;
         case POSITION:
            for(int j = 0; j < dataCount; ++j) {
               PMXRuntimeData.PositionMorph pm = new PMXRuntimeData.PositionMorph();
               pm.vertexIndex = r.readSignedIndex(vertexIndexSize);
               pm.position.set(r.readFloat(), r.readFloat(), r.readFloat());
               morph.positionMorph.add(pm);
            }
            break;
         case BONE:
            for(int j = 0; j < dataCount; ++j) {
               PMXRuntimeData.BoneMorph bm = new PMXRuntimeData.BoneMorph();
               bm.boneIndex = r.readSignedIndex(boneIndexSize);
               bm.position.set(r.readFloat(), r.readFloat(), r.readFloat());
               bm.quaternion.set(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
               morph.boneMorph.add(bm);
            }
            break;
         case UV:
         case ADD_UV1:
         case ADD_UV2:
         case ADD_UV3:
         case ADD_UV4:
            for(int j = 0; j < dataCount; ++j) {
               PMXRuntimeData.UVMorph uv = new PMXRuntimeData.UVMorph();
               uv.vertexIndex = r.readSignedIndex(vertexIndexSize);
               uv.uv.set(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
               morph.uvMorph.add(uv);
            }
            break;
         case MATERIAL:
            for(int j = 0; j < dataCount; ++j) {
               PMXRuntimeData.MaterialMorph mm = new PMXRuntimeData.MaterialMorph();
               mm.materialIndex = r.readSignedIndex(materialIndexSize);
               mm.opType = r.readU8();
               mm.diffuse.set(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
               mm.specular.set(r.readFloat(), r.readFloat(), r.readFloat());
               mm.specularPower = r.readFloat();
               mm.ambient.set(r.readFloat(), r.readFloat(), r.readFloat());
               mm.edgeColor.set(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
               mm.edgeSize = r.readFloat();
               mm.textureFactor.set(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
               mm.sphereTextureFactor.set(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
               mm.toonTextureFactor.set(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
               morph.materialMorph.add(mm);
            }
            break;
         case IMPULSE:
            // Impulse elements are skipped as a rigid-body index plus 25 bytes, so IMPULSE morphs
            // end up with all lists empty.
            for(int j = 0; j < dataCount; ++j) {
               r.readSignedIndex(rigidBodyIndexSize);
               r.skip(25L);
            }
         }
         morphs.add(morph);
      }
      // Display frames are consumed only to reach the rigid bodies; each element is a bone index
      // (type 0) or a morph index (type 1).
      int displayFrameCount = r.readInt();
      if (displayFrameCount < 0) {
         throw new IOException("Negative PMX display frame count.");
      }
      for(int i = 0; i < displayFrameCount; ++i) {
         readText(r, encode);
         readText(r, encode);
         // A one-byte flag per frame is discarded.
         r.readU8();
         int frameElementCount = r.readInt();
         if (frameElementCount < 0) {
            throw new IOException("Negative PMX display frame element count.");
         }
         for(int e = 0; e < frameElementCount; ++e) {
            int frameType = r.readU8();
            if (frameType == 0) {
               r.readSignedIndex(boneIndexSize);
            } else {
               if (frameType != 1) {
                  throw new IOException("Unsupported PMX display frame element type: " + frameType);
               }
               r.readSignedIndex(morphIndexSize);
            }
         }
      }
      int rigidBodyCount = r.readInt();
      if (rigidBodyCount < 0) {
         throw new IOException("Negative PMX rigid-body count.");
      }
      List<PMXRuntimeData.RigidBody> rigidBodies = new ArrayList<>(Math.min(rigidBodyCount, r.bb.remaining()));
      for(int i = 0; i < rigidBodyCount; ++i) {
         PMXRuntimeData.RigidBody rigidBody = new PMXRuntimeData.RigidBody();
         rigidBody.name = readText(r, encode);
         readText(r, encode);
         rigidBody.boneIndex = r.readSignedIndex(boneIndexSize);
         // The collision group is one unsigned byte and the mask two unsigned bytes, so the mask
         // ranges from 0 to 65535.
         rigidBody.collisionGroup = r.readU8();
         rigidBody.collisionMask = r.readU16();
         rigidBody.shapeType = r.readU8();
         // Size is kept as stored, while position and rotation are converted into the Z-mirrored
         // frame.
         rigidBody.size.set(r.readFloat(), r.readFloat(), r.readFloat());
         rigidBody.position.set(toRuntimePosition(r.readFloat(), r.readFloat(), r.readFloat()));
         // The rotation is stored in the file as three Euler angles and becomes a quaternion here.
         rigidBody.rotation.set(toRuntimeRotation(r.readFloat(), r.readFloat(), r.readFloat()));
         rigidBody.mass = r.readFloat();
         rigidBody.linearDamping = r.readFloat();
         rigidBody.angularDamping = r.readFloat();
         rigidBody.repulsion = r.readFloat();
         rigidBody.friction = r.readFloat();
         rigidBody.physicsMode = r.readU8();
         rigidBodies.add(rigidBody);
      }
      int jointCount = r.readInt();
      if (jointCount < 0) {
         throw new IOException("Negative PMX joint count.");
      }
      List<PMXRuntimeData.Joint> joints = new ArrayList<>(Math.min(jointCount, r.bb.remaining()));
      for(int i = 0; i < jointCount; ++i) {
         PMXRuntimeData.Joint joint = new PMXRuntimeData.Joint();
         joint.name = readText(r, encode);
         readText(r, encode);
         // The joint type byte is kept as stored, without validation.
         joint.jointType = r.readU8();
         joint.rigidBodyA = r.readSignedIndex(rigidBodyIndexSize);
         joint.rigidBodyB = r.readSignedIndex(rigidBodyIndexSize);
         joint.position.set(toRuntimePosition(r.readFloat(), r.readFloat(), r.readFloat()));
         joint.rotation.set(toRuntimeRotation(r.readFloat(), r.readFloat(), r.readFloat()));
         joint.translationLimitMin.set(toRuntimePosition(r.readFloat(), r.readFloat(), r.readFloat()));
         joint.translationLimitMax.set(toRuntimePosition(r.readFloat(), r.readFloat(), r.readFloat()));
         // Negating Z reverses the order of the Z limits. For example, a stored min z of -1 and
         // max z of 2 become 1 and -2, and sortMinMax restores min -2 and max 1.
         sortMinMax(joint.translationLimitMin, joint.translationLimitMax);
         // Rotation limits flip the X and Y angle signs like the mirrored frame, then are sorted
         // per axis.
         joint.rotationLimitMin.set(r.readFloat(), r.readFloat(), r.readFloat()).mul(-1.0F, -1.0F, 1.0F);
         joint.rotationLimitMax.set(r.readFloat(), r.readFloat(), r.readFloat()).mul(-1.0F, -1.0F, 1.0F);
         sortMinMax(joint.rotationLimitMin, joint.rotationLimitMax);
         // Spring translation gets the same Z negation as positions; spring rotation on the next
         // line is kept unchanged.
         joint.springTranslation.set(toRuntimeDirection(r.readFloat(), r.readFloat(), r.readFloat()));
         joint.springRotation.set(r.readFloat(), r.readFloat(), r.readFloat());
         joints.add(joint);
      }
      // The stored path is absolute and normalized, not the form the caller passed in.
      return new PMXRuntimeData(path.toAbsolutePath().normalize(), vertexCount, bones, morphs, rigidBodies, joints);
   }

   // Mirrors the Z axis.
   private static Vector3f toRuntimePosition(float x, float y, float z) {
      return new Vector3f(x, y, -z);
   }

   /**
    * Same Z negation as toRuntimePosition; read uses it for the joint spring translation.
    */
   private static Vector3f toRuntimeDirection(float x, float y, float z) {
      return new Vector3f(x, y, -z);
   }

   // Builds an XYZ Euler rotation and conjugates it with a Z-axis mirror.
   private static Quaternionf toRuntimeRotation(float x, float y, float z) {
      // rotateXYZ on an identity quaternion gives Rx·Ry·Rz of the three angles.
      Quaternionf raw = new Quaternionf().rotateXYZ(x, y, z);
      // The flip matrix is diag(1, 1, -1) and is its own inverse, so F·R·F is again a proper
      // rotation. A pure Z rotation is unchanged, while a rotation of θ about X becomes -θ about
      // X.
      Matrix3f flip = new Matrix3f(1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F);
      Matrix3f rot = new Matrix3f().set(raw);
      Matrix3f out = new Matrix3f(flip).mul(rot).mul(flip);
      // Converting back through getNormalizedRotation normalizes the matrix columns before the
      // quaternion is extracted.
      return out.getNormalizedRotation(new Quaternionf());
   }

   /**
    * Swaps each axis on its own so that afterwards min <= max for x, y and z; equal components are
    * left alone.
    */
   private static void sortMinMax(Vector3f min, Vector3f max) {
      if (min.x > max.x) {
         float t = min.x;
         min.x = max.x;
         max.x = t;
      }
      if (min.y > max.y) {
         float t = min.y;
         min.y = max.y;
         max.y = t;
      }
      if (min.z > max.z) {
         float t = min.z;
         min.z = max.z;
         max.z = t;
      }
   }

   /**
    * The length prefix counts bytes, not characters. A zero length returns "" directly, without
    * touching the encoding or calling sanitize.
    */
   private static String readText(PMXRuntimeData.Reader r, int encode) throws IOException {
      int len = r.readInt();
      if (len < 0) {
         throw new IOException("Negative PMX text length.");
      }
      if (len == 0) {
         return "";
      }
      byte[] bytes = r.readBytes(len);
      String value;
      if (encode == 0) {
         value = new String(bytes, StandardCharsets.UTF_16LE);
      } else {
         if (encode != 1) {
            throw new IOException("Unsupported PMX encoding in runtime parser: " + encode);
         }
         value = new String(bytes, StandardCharsets.UTF_8);
      }
      // Every non-empty text goes through MMDFileString.sanitize before it is returned.
      return MMDFileString.sanitize(value);
   }

   /**
    * Index fields default to -1 when the file does not provide them; the append and IK fields are
    * filled only when the matching boneFlag bits are set.
    */
   public static final class Bone {
      public String name = "";
      public final Vector3f position = new Vector3f();
      public int parentBoneIndex = -1;
      public int deformDepth = 0;
      public int boneFlag = 0;
      public int appendBoneIndex = -1;
      public float appendWeight = 0.0F;
      public int ikTargetBoneIndex = -1;
      public int ikIterationCount = 0;
      public float ikLimit = 0.0F;
      public final List<PMXRuntimeData.IKLink> ikLinks = new ArrayList<>();
   }

   public static final class BoneMorph {
      public int boneIndex = -1;
      public final Vector3f position = new Vector3f();
      public final Quaternionf quaternion = new Quaternionf();
   }

   public static final class GroupMorph {
      public int morphIndex = -1;
      public float weight = 0.0F;
   }

   /**
    * Limit vectors are meaningful only when enableLimit is true.
    */
   public static final class IKLink {
      public int ikBoneIndex = -1;
      public boolean enableLimit = false;
      public final Vector3f limitMin = new Vector3f();
      public final Vector3f limitMax = new Vector3f();
   }

   /**
    * Position, rotation and translation limits are in the Z-mirrored frame; the rotation limits
    * have X and Y negated, and both limit pairs are sorted per axis.
    */
   public static final class Joint {
      public String name = "";
      public int jointType = 0;
      public int rigidBodyA = -1;
      public int rigidBodyB = -1;
      public final Vector3f position = new Vector3f();
      public final Quaternionf rotation = new Quaternionf().identity();
      public final Vector3f translationLimitMin = new Vector3f();
      public final Vector3f translationLimitMax = new Vector3f();
      public final Vector3f rotationLimitMin = new Vector3f();
      public final Vector3f rotationLimitMax = new Vector3f();
      public final Vector3f springTranslation = new Vector3f();
      public final Vector3f springRotation = new Vector3f();
   }

   /**
    * opType is the raw byte and is not validated; all the color and factor vectors are kept as
    * read.
    */
   public static final class MaterialMorph {
      public int materialIndex = -1;
      public int opType = 0;
      public final Vector4f diffuse = new Vector4f();
      public final Vector3f specular = new Vector3f();
      public float specularPower = 0.0F;
      public final Vector3f ambient = new Vector3f();
      public final Vector4f edgeColor = new Vector4f();
      public float edgeSize = 0.0F;
      public final Vector4f textureFactor = new Vector4f();
      public final Vector4f sphereTextureFactor = new Vector4f();
      public final Vector4f toonTextureFactor = new Vector4f();
   }

   /**
    * Exactly one list is filled, chosen by morphType; IMPULSE morphs fill none.
    */
   public static final class Morph {
      public String name = "";
      public PMXRuntimeData.MorphType morphType;
      public final List<PMXRuntimeData.PositionMorph> positionMorph = new ArrayList<>();
      public final List<PMXRuntimeData.UVMorph> uvMorph = new ArrayList<>();
      public final List<PMXRuntimeData.BoneMorph> boneMorph = new ArrayList<>();
      public final List<PMXRuntimeData.MaterialMorph> materialMorph = new ArrayList<>();
      public final List<PMXRuntimeData.GroupMorph> groupMorph = new ArrayList<>();

      public Morph() {
         this.morphType = PMXRuntimeData.MorphType.GROUP;
      }
   }

   /**
    * The declaration order must stay in step with the numeric switch in read, which maps 0 to
    * GROUP through 10 to IMPULSE.
    */
   public static enum MorphType {
      GROUP,
      POSITION,
      BONE,
      UV,
      ADD_UV1,
      ADD_UV2,
      ADD_UV3,
      ADD_UV4,
      MATERIAL,
      FLIP,
      IMPULSE;

      private MorphType() {
      }
   }

   public static final class PositionMorph {
      public int vertexIndex = -1;
      public final Vector3f position = new Vector3f();
   }

   /**
    * Position and rotation are mirrored on Z at load time, while size, mass and the damping values
    * are kept as read.
    */
   public static final class RigidBody {
      public String name = "";
      public int boneIndex = -1;
      public int collisionGroup = 0;
      public int collisionMask = 0;
      public int shapeType = 0;
      public final Vector3f size = new Vector3f();
      public final Vector3f position = new Vector3f();
      public final Quaternionf rotation = new Quaternionf().identity();
      public float mass = 0.0F;
      public float linearDamping = 0.0F;
      public float angularDamping = 0.0F;
      public float repulsion = 0.0F;
      public float friction = 0.0F;
      public int physicsMode = 0;
   }

   /**
    * Every read checks the remaining bytes first, so a truncated file produces IOException rather
    * than BufferUnderflowException.
    */
   private static final class Reader {
      private final ByteBuffer bb;

      Reader(byte[] bytes) {
         this.bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      }

      void require(long bytes, String what) throws IOException {
         // Negative requests also fail here, which rejects negative lengths passed to readBytes or
         // skip.
         if (bytes < 0L || this.bb.remaining() < bytes) {
            throw new IOException("Unexpected EOF while reading PMX runtime " + what + ".");
         }
      }

      int readU8() throws IOException {
         this.require(1L, "u8");
         return Byte.toUnsignedInt(this.bb.get());
      }

      int readU16() throws IOException {
         this.require(2L, "u16");
         return Short.toUnsignedInt(this.bb.getShort());
      }

      int readInt() throws IOException {
         this.require(4L, "i32");
         return this.bb.getInt();
      }

      float readFloat() throws IOException {
         this.require(4L, "f32");
         return this.bb.getFloat();
      }

      String readAscii(int bytes) throws IOException {
         return new String(readBytes(bytes), StandardCharsets.US_ASCII);
      }

      byte[] readBytes(int bytes) throws IOException {
         this.require(bytes, "bytes");
         byte[] out = new byte[bytes];
         this.bb.get(out);
         return out;
      }

      void skip(long bytes) throws IOException {
         this.require(bytes, "skip");
         // The int cast is safe because require has already bounded bytes by remaining(), which is
         // an int.
         this.bb.position((int)(this.bb.position() + bytes));
      }

      // Reads an index of the given byte size; all-ones 1- and 2-byte values mean -1.
      int readSignedIndex(int size) throws IOException {
         int i;
         switch(size) {
         case 1:
            int v = this.readU8();
            i = v == 255 ? -1 : v;
            break;
         case 2:
            v = this.readU16();
            i = v == 65535 ? -1 : v;
            break;
         // A 4-byte index is read signed, so -1 comes through directly; for 1-byte indices, by
         // contrast, only 0 to 254 can address an element.
         case 4:
            i = this.readInt();
            break;
         default:
            throw new IOException("Invalid PMX index size in runtime parser: " + size);
         }
         return i;
      }
   }

   /**
    * Holds four floats per vertex for the UV and all ADD_UV morph types alike.
    */
   public static final class UVMorph {
      public int vertexIndex = -1;
      public final Vector4f uv = new Vector4f();
   }
}
