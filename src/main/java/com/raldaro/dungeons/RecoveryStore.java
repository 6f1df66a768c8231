/*
 * Persists per-run recovery records as compressed NBT files under records and hands out cells from
 * a ring of 200000, keeping the next cell in allocator.nbt. Loading rebuilds the pending map from
 * every incomplete record and throws, leaving files untouched, when anything is malformed. A run
 * calls allocate for a cell, begin to write its record and complete to mark it finished. An owner
 * may hold only one pending record.
 */
package com.raldaro.dungeons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class RecoveryStore {
 public static final int VERSION=1;
 private final Path root;
 /**
  * Holds incomplete records only, keyed by owner. Completed records stay on disk but are not kept
  * here.
  */
 private final Map<UUID,CompoundTag> pending=new HashMap<>();
 private int nextCell;
 public RecoveryStore(Path root)throws IOException{this.root=root;Files.createDirectories(root.resolve("records"));Path allocator=root.resolve("allocator.nbt");
  // Next may equal 200000, because allocate stores cell+1 after handing out cell 199999, and
  // allocate reduces it modulo 200000.
  if(Files.exists(allocator)){var data=read(allocator);if(data.getInt("Version")!=VERSION||!data.contains("Next",Tag.TAG_INT)||data.getInt("Next")<0||data.getInt("Next")>200000)throw new IOException("Unsupported dungeon allocator, preserved: "+allocator);nextCell=data.getInt("Next");}
  // Every record, complete or not, pushes nextCell past its cell, so an older allocator file
  // cannot restart numbering below a recorded cell.
  try(Stream<Path> paths=Files.list(root.resolve("records"))){for(var recordFile:paths.filter(p->p.getFileName().toString().endsWith(".nbt")).toList()){CompoundTag data=read(recordFile);validate(data);UUID owner=data.getUUID("Owner");if(!recordFile.getFileName().toString().equals(data.getUUID("Run")+".nbt"))throw new IOException("Mismatched recovery filename: "+recordFile);nextCell=Math.max(nextCell,data.getInt("Cell")+1);if(!data.getBoolean("Complete")&&pending.putIfAbsent(owner,data)!=null)throw new IOException("Multiple pending recoveries for "+owner);}}
  catch(RuntimeException error){throw new IOException("Cannot read dungeon recovery. Files preserved.",error);}}
 public static void validate(CompoundTag data)throws IOException{
  if(data.getInt("Version")!=VERSION||!data.hasUUID("Owner")||!data.hasUUID("Run")||!data.contains("Complete",Tag.TAG_BYTE)||!data.contains("Cell",Tag.TAG_INT)||data.getInt("Cell")<0||data.getInt("Cell")>=200000||!data.contains("Snapshot",Tag.TAG_COMPOUND))throw new IOException("Unsupported or incomplete dungeon recovery record. Preserved for recovery.");
  EquipmentSnapshot.validateShape(data.getCompound("Snapshot"));
  if(data.contains("Room")){if(!data.contains("Room",Tag.TAG_COMPOUND)||!data.contains("CustomRoom",Tag.TAG_BYTE))throw new IOException("Invalid saved instance layout");RoomLayout.load(data.getCompound("Room"));}
  else if(data.getBoolean("CustomRoom"))throw new IOException("Custom recovery is missing its room bounds. Data preserved.");
  // Requiring the snapshot's player UUID to equal Owner ties the saved equipment to the player the
  // record belongs to.
  if(!data.getCompound("Snapshot").getCompound("Player").hasUUID("UUID")||!data.getCompound("Snapshot").getCompound("Player").getUUID("UUID").equals(data.getUUID("Owner")))throw new IOException("Recovery snapshot owner does not match. Preserved for recovery.");
 }
 // Probes cells in ring order, skipping those still held by pending recoveries.
 public int allocate()throws IOException{var occupied=new HashSet<Integer>();pending.values().forEach(record->occupied.add(record.getInt("Cell")));int cell=nextCell%200000;int attempts=0;while(occupied.contains(cell)&&attempts++<200000)cell=(cell+1)%200000;if(occupied.contains(cell))throw new IOException("All dungeon cells are currently reserved by active or pending recoveries.");CompoundTag tag=new CompoundTag();tag.putInt("Version",VERSION);tag.putInt("Next",cell+1);write(root.resolve("allocator.nbt"),tag);nextCell=cell+1;return cell;}
 public CompoundTag pending(UUID owner){return pending.get(owner);}
 public Collection<CompoundTag> pending(){return List.copyOf(pending.values());}
 /**
  * The file is written before the copy enters pending, so a failed write leaves no pending entry.
  */
 public void begin(CompoundTag record)throws IOException{validate(record);UUID owner=record.getUUID("Owner");if(pending.containsKey(owner))throw new IOException("An unresolved recovery already exists");write(path(record),record);pending.put(owner,record.copy());}
 /**
  * Throws NullPointerException when the owner has nothing pending. The same file is rewritten with
  * Complete set, so later loads no longer count it as pending.
  */
 public void complete(UUID owner)throws IOException{var record=Objects.requireNonNull(pending.get(owner)).copy();record.putBoolean("Complete",true);write(path(record),record);pending.remove(owner);}
 private Path path(CompoundTag record){return root.resolve("records").resolve(record.getUUID("Run")+".nbt");}
 /**
  * Reads are capped at 64 MiB of NBT, and runtime parse errors become IOException, so callers
  * handle one failure type.
  */
 public static CompoundTag read(Path file)throws IOException{try{return NbtIo.readCompressed(file, NbtAccounter.create(64L*1024*1024));}catch(RuntimeException error){throw new IOException("Unreadable NBT, preserved: "+file,error);}}
 /**
  * Serialises fully into memory before calling AtomicFiles.write, so an encoding error never
  * reaches the file.
  */
 public static void write(Path file,CompoundTag data)throws IOException{var bytes=new ByteArrayOutputStream();NbtIo.writeCompressed(data, bytes);AtomicFiles.write(file,bytes.toByteArray());}
}
