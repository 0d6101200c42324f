/* Stand-in for the tree mod's DataFolderWorldGenCleaner: start() deletes the chunk region's place and detailed_detection files. */
package tannyjung.tanshugetrees_handcode.systems.world_gen;

import java.io.File;

import net.minecraft.world.level.ChunkPos;
import tannyjung.tanshugetrees_handcode.Handcode;

public class DataFolderWorldGenCleaner {
    public static void start(String dimension, ChunkPos chunkPos) {
        String region = "/" + dimension + "/" + (chunkPos.f_45578_ >> 5) + "," + (chunkPos.f_45579_ >> 5) + ".bin";
        new File(Handcode.path_world_data + "/world_gen/place" + region).delete();
        new File(Handcode.path_world_data + "/world_gen/detailed_detection" + region).delete();
    }
}
