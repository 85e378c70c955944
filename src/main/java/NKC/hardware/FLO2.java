/*
 * Emulates a floppy disk controller with up to four drives, each backed by a disk image file
 * opened for random access. The emulated machine drives it through writeCOMMAND, readSTATUS, the
 * track, sector and data accessors and the latch, while loadFile, ejectDisk and createImageFile
 * serve the front end. A command sets registers and flags first. Sector and track transfers then
 * move one byte per call through a per-drive buffer via getData or setData, with drq raised while
 * bytes are pending and intrq raised when the transfer ends. The latch picks the drive index and
 * side that later transfers use, and each drive's geometry comes from its image file's size at
 * load time.
 */
package NKC.hardware;

import NKC.Controller;
import NKC.Hardware;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class FLO2 implements Hardware {
    public static final int DEFAULT_ADDR = -64;

    private int baseaddr;

    // Commands
    private final int CMD_RESTORE = 0x00;
    private final int CMD_SEEK = 0x10;
    private final int CMD_STEP_NOUPD = 0x20;
    private final int CMD_STEP_UPD = 0x30;
    private final int CMD_STEP_IN_NOUPD = 0x40;
    private final int CMD_STEP_IN_UPD = 0x50;
    private final int CMD_STEP_OUT_NOUPD = 0x60;
    private final int CMD_STEP_OUT_UPD = 0x70;
    private final int CMD_READ_SECT = 0x80;
    private final int CMD_READ_SECT_MULT = 0x90;
    private final int CMD_WRITE_SECT = 0xA0;
    private final int CMD_WRITE_SECT_MULT = 0xB0;
    private final int CMD_READ_ADDRESS = 0xC0;
    private final int CMD_READ_TRACK = 0xE0;
    private final int CMD_WRITE_TRACK = 0xF0;
    private final int CMD_FORCE_INT = 0xD0;

    // Status command I
    private final int STATUS_I_NOT_READY = 0x80;
    private final int STATUS_I_READ_ONLY = 0x40;
    private final int STATUS_I_HEAD_LOADED = 0x20;
    private final int STATUS_I_SEEK_ERR = 0x10;
    private final int STATUS_I_CRC_ERR = 0x08;
    private final int STATUS_I_TRACK_0 = 0x04;
    private final int STATUS_I_INDEX = 0x02;
    private final int STATUS_I_BUSY = 0x01;

    // Status command II
    private final int STATUS_II_NOT_READY = 0x80;
    private final int STATUS_II_READ_ONLY = 0x40;
    private final int STATUS_II_HEAD_LOAD = 0x20;
    private final int STATUS_II_NOT_FOUND = 0x10;
    private final int STATUS_II_CRC_ERR = 0x08;
    private final int STATUS_II_DATA_LOSS = 0x04;
    private final int STATUS_II_DRQ = 0x02;
    private final int STATUS_II_BUSY = 0x01;

    // Device types (MINI=5,25 MAXI=8inch)
    private final int DRIVE_MINI_SD = 0x30;
    private final int DRIVE_MINI_DD = 0x20;
    private final int DRIVE_MAXI_SD = 0x10;
    private final int DRIVE_MAXI_DD = 0x00;

    private final Controller controller;

    /**
     * Each constant fixes the geometry of one image format, and loadFile picks the constant whose
     * byte size equals the image file's length.
     */
    public enum DiskFormat {
        NKC_80("NKC 80 Track", 80, 5, 1024, 2,"NKC 5,25\" standard format (800 kB)"),
        NKC_40("NKC 40 Track", 40, 5, 1024, 2,"NKC 5,25\" format (400 kB)"),
        MAXI_SS_SD("MAXI SS SD", 77, 26, 128, 1,"IBM 3740 8\" standard format (250 kB)"),
        MAXI_SS_DD("MAXI SS DD", 77, 26, 256, 1,"IBM 34 8\" format (500 kB)"),
        IBM_360("IBM 360 kB", 40, 9, 512, 2, "IBM PC 5,25\" format (360 kB)"),
        IBM_720("IBM 720 kB", 80, 9, 512, 2, "IBM PC 3,5\" format (720 kB)"),
        IBM_1440("IBM 1440 kB", 80, 18, 512, 2, "IBM PC 3,5\" format (1440 kByte)");

        private final String name;
        private final int tracks;
        private final int sectors;
        private final int sectorsize;
        private final int sides;
        private final String description;
        private final long filesize;

        DiskFormat(String name, int tracks, int sectors, int sectorsize, int sides, String descr) {
            this.name = name;
            this.tracks = tracks;
            this.sectors = sectors;
            this.sectorsize = sectorsize;
            this.sides = sides;
            this.description = descr;
            // Image size in bytes is the product of the geometry: NKC_80 gives 80 * 5 * 1024 * 2 =
            // 819200 and IBM_1440 gives 80 * 18 * 512 * 2 = 1474560. The seven sizes all differ,
            // so a file length matches at most one format.
            this.filesize = tracks * sectors * sectorsize * sides;
        }

        public int getTracksPerSide() {
            return tracks;
        }
        public int getSectorsPerTrack() {
            return sectors;
        }
        public int getSectorSize() {
            return sectorsize;
        }
        public int getSidesPerDisk() {
            return sides;
        }
        public String getName() {
            return name;
        }
        public String getDescription() {
            return description;
        }
        public long getFileSize() {
            return filesize;
        }
    }

    /**
     * Sizes every per-drive array; setLatch can only select indices 0 to 3.
     */
    private final int DRIVE_COUNT = 4;

    private int drive; // last latch value (drive select, type and side)
    private int track;
    private int side;   //side 0 or 1
    private int sector;
    private int status;
    /**
     * Last value passed to setData while drq was clear; SEEK takes it as the target track.
     */
    private int databyte;
    /**
     * Reported to the machine as latch bit 0x20 by getLatch.
     */
    private boolean head_down;
    /**
     * Direction stored by the STEP IN and STEP OUT commands and reused by both plain STEP
     * commands.
     */
    private boolean step_in;
    private boolean intrq;  // interrupt request
    private boolean drq; // data request
    private boolean writeTrack; // only needed for writeTrack command
    // one sector buffer and one track buffer per drive
    private byte[][] sector_data;
    /**
     * Both buffer arrays stay null until the first loadFile, which allocates them and sizes each
     * drive's row from its format.
     */
    private byte[][] track_data;
    private final int[] sector_size; // set when an image is loaded
    private final int[] tracks_per_side;
    private final int[] sectors_per_track;
    private final int[] sides_per_disk;
    private int data_pointer; // position in the current data buffer
    /**
     * Length of the transfer that getData serves: a full sector after readSector, 6 bytes after
     * readAddress.
     */
    private int data_size;
    private int dind; // current drive index (0 to 3)
    private final File[] files; // 4 file handlers for the floppy device
    private final RandomAccessFile[] disk_files; // random access for each drive

    /**
     * @param control controller for data exchange
     */
    public FLO2(Controller control) {
        this.controller = control; // required for controlling frontend
        // Per-drive arrays are indexed by dind or by a drive argument from 0 to 3; the geometry
        // entries stay 0 until an image is loaded into that drive.
        this.files = new File[DRIVE_COUNT];
        this.disk_files = new RandomAccessFile[DRIVE_COUNT];
        this.sector_size = new int[DRIVE_COUNT];
        this.tracks_per_side = new int[DRIVE_COUNT];
        this.sectors_per_track = new int[DRIVE_COUNT];
        this.sides_per_disk = new int[DRIVE_COUNT];
    }

    @Override
    public void setBaseAddr(int addr) {
        this.baseaddr = addr;
    }

    @Override
    public int getBaseAddr() {
        return this.baseaddr;
    }

    @Override
    public void reset() {
        // Restores the registers and flags to their start values and selects drive 0. Loaded
        // images and their geometry are kept, and data_size becomes drive 0's sector size, which
        // is 0 when no image is loaded there.
        track = 0;
        sector = 0;
        side = 0;
        status = 0;
        dind = 0;
        data_size = sector_size[dind];
        head_down = false;
        step_in = false;
        intrq = false;
        drq = false;
        writeTrack = false;
    }

    /**
     * Reading the status acknowledges the interrupt: intrq, which getLatch reports as bit 0x40, is
     * cleared while status itself stays unchanged.
     */
    public int readSTATUS() {
        intrq = false;      //reset intrq bit
        return (status);
    }

    // major function for commands
    public void writeCOMMAND(int data) {
        status = 0;     //reset all flags in status register
        intrq = false;  //reset intrq bit
        // The high nibble selects the command; the low nibble holds flags that getStatusCommandI
        // reads for the seek and step commands, so 0x1C is a SEEK with head load (0x08) and verify
        // (0x04).
        int cmd = data & 0xf0;
        switch (cmd) {
            case CMD_RESTORE:
                track = 0;       // Track is set to 0 on restore
                status |= STATUS_I_TRACK_0;  // and status reflects this
                getStatusCommandI(data);       // Pretend success
                intrq = true;
                break;
            case CMD_SEEK:
                // The target track is the value last written through setData while drq was clear.
                track = databyte;
                if (track == 0) status |= STATUS_I_TRACK_0;
                getStatusCommandI(data);       // Pretend success
                intrq = true;
                break;
            case CMD_STEP_NOUPD:
                // Both plain STEP variants repeat the direction of the last STEP IN or STEP OUT
                // command. A step past the last track or below track 0 leaves track unchanged and
                // sets the seek error bit. With no image in the drive, tracks_per_side is 0, so a
                // step inward always reports a seek error.
                if (step_in) {
                    // Step IN
                    if (track < tracks_per_side[dind] - 1) {
                        track++;
                    } else {
                        status |= STATUS_I_SEEK_ERR;
                    }
                } else {
                    // Step OUT
                    if (track > 0) {
                        track--;
                    } else {
                        status |= STATUS_I_SEEK_ERR;
                    }
                }
                if (track == 0) status |= STATUS_I_TRACK_0;
                getStatusCommandI(data);       // Pretend success
                intrq = true;
                break;
            // Handled exactly like CMD_STEP_NOUPD; the update bit makes no difference here.
            case CMD_STEP_UPD:
                if (step_in) {
                    // Step IN
                    if (track < tracks_per_side[dind] - 1) {
                        track++;
                    } else {
                        status |= STATUS_I_SEEK_ERR;
                    }
                } else {
                    // Step OUT
                    if (track > 0) {
                        track--;
                    } else {
                        status |= STATUS_I_SEEK_ERR;
                    }
                }
                if (track == 0) status |= STATUS_I_TRACK_0;
                getStatusCommandI(data);       // Pretend success
                intrq = true;
                break;
            case CMD_STEP_IN_NOUPD:
                // Stores the inward direction for later STEP commands before moving; this branch
                // does not check for track 0.
                step_in = true;
                if (track < tracks_per_side[dind] - 1) {
                    track++;
                } else {
                    status |= STATUS_I_SEEK_ERR;
                }
                getStatusCommandI(data);       // Pretend success
                intrq = true;
                break;
            case CMD_STEP_IN_UPD:
                step_in = true;
                if (track < tracks_per_side[dind] - 1) {
                    track++;
                } else {
                    status |= STATUS_I_SEEK_ERR;
                }
                getStatusCommandI(data);       // Pretend success
                intrq = true;
                break;
            case CMD_STEP_OUT_NOUPD:
                // Stores the outward direction; reaching track 0, e.g. stepping out from track 1,
                // also sets the track 0 bit.
                step_in = false;
                if (track > 0) {
                    track--;
                } else {
                    status |= STATUS_I_SEEK_ERR;
                }
                if (track == 0) status |= STATUS_I_TRACK_0;
                getStatusCommandI(data);       // Pretend success
                intrq = true;
                break;
            case CMD_STEP_OUT_UPD:
                step_in = false;
                if (track > 0) {
                    track--;
                } else {
                    status |= STATUS_I_SEEK_ERR;
                }
                if (track == 0) status |= STATUS_I_TRACK_0;
                getStatusCommandI(data);       // Pretend success
                intrq = true;
                break;
            // Loads the sector addressed by track, side and sector into the drive buffer and
            // raises drq, after which the machine takes the bytes through getData.
            case CMD_READ_SECT:        // Read one sector
                readSector();
                head_down = true;
                break;
            case CMD_READ_SECT_MULT:   // Read multiple sectors; only one sector is read
                readSector();
                head_down = true;
                break;
            // Only prepares the transfer: drq is raised, and setData writes the sector once a full
            // sector of bytes has arrived. Clearing writeTrack routes those bytes into the sector
            // buffer.
            case CMD_WRITE_SECT:
                writeTrack = false;
                drq = true;
                head_down = true;
                break;
            // Only lowers the head; unlike CMD_WRITE_SECT it does not raise drq.
            case CMD_WRITE_SECT_MULT:
                head_down = true;
                break;
            // Fills the buffer with a six-byte ID field that getData then returns.
            case CMD_READ_ADDRESS:
                readAddress();
                head_down = true;
                break;
            case CMD_READ_TRACK:
                head_down = true;
                break;// not implemented
            // Status was already cleared above, so the interrupt comes with an empty status.
            case CMD_FORCE_INT:
                intrq = true;
                break;
            case CMD_WRITE_TRACK: // data is collected in the track buffer and written out when complete
                // With drq raised, the following setData bytes go into the track buffer; intrq is
                // also raised at once.
                writeTrack = true;
                head_down = true;
                drq = true;
                intrq = true;
                break;
        }
    }

    /**
     * Applies the flag bits of a seek or step command: bit 3 lowers the head and sets the head
     * loaded status bit, or lifts the head when clear, and bit 2 runs runVerify. It only adds bits
     * to status, after the caller has set the track 0 or seek error bits.
     */
    private void getStatusCommandI(int data) {
        if ((data & 0x08) == 0x08) {
            head_down = true;
            status |= STATUS_I_HEAD_LOADED;
        } else head_down = false;
        if ((data & 0x04) == 0x04) {
            runVerify();        // Verify
        }
    }

    /**
     * Checks the type bits 0x30 of the last latch value against the select bit in its low nibble.
     * Drives 0 and 1 must be mini double density and drives 2 and 3 maxi single density; otherwise
     * the CRC error bit is set. For example, latch 0x21 passes while 0x11 fails, and a low nibble
     * without a single select bit skips the check.
     */
    private void runVerify() {
        // Check for combination mini/maxi SD/DD
        int drv = drive & 0x0f;
        int type = drive & 0x30;
        switch (drv) {
            case 0x1:
                if (type != DRIVE_MINI_DD) status |= STATUS_I_CRC_ERR;
                break;
            case 0x2:
                if (type != DRIVE_MINI_DD) status |= STATUS_I_CRC_ERR;
                break;
            case 0x4:
                if (type != DRIVE_MAXI_SD) status |= STATUS_I_CRC_ERR;
                break;
            case 0x8:
                if (type != DRIVE_MAXI_SD) status |= STATUS_I_CRC_ERR;
                break;
        }
    }

    protected int getTrack() {
        return track;
    }

    protected void setTrack(int data) {
        // Masked to 0..255, the range of an 8-bit register.
        track = (data & 0xff);
    }

    protected int getSector() {
        return sector;
    }

    protected void setSector(int data) {
        sector = (data & 0xff);
    }

    /**
     * Hands out the current buffer one byte per call while data_pointer is below data_size. The
     * call that takes the last byte ends the transfer by raising intrq, clearing drq and rewinding
     * the pointer. For a 1024-byte sector the 1024th call does this, and a later call starts again
     * at byte 0.
     */
    protected int getData() {
        byte ret = 0;
        if (data_pointer < data_size) {
            ret = sector_data[dind][data_pointer++];
        }
        if (data_pointer == data_size) {
            intrq = true;
            drq = false;
            data_pointer = 0;
        }
        return (ret);
    }

    protected void setData(int value) {
        // With drq clear the value only goes to databyte. In a sector write the bytes fill
        // sector_data, and the byte that completes the sector, e.g. the 1024th for NKC_80,
        // triggers writeSector and ends the transfer.
        if (!drq) {
            databyte = value;
        } else if (!writeTrack) {
            if (data_pointer < sector_size[dind]) {
                sector_data[dind][data_pointer] = (byte) value;
                data_pointer++;
            }
            if (data_pointer == sector_size[dind]) {
                writeSector();
                intrq = true;
                drq = false;
                data_pointer = 0;
            }
        } else {
            // Writes Track buffer that will be written to file later
            if (data_pointer < sectors_per_track[dind] * sector_size[dind]) {
                track_data[dind][data_pointer] = (byte) value;
                data_pointer++;
            } else {
                // The track is written on the call after the buffer is full, when data_pointer
                // already equals sectors_per_track * sector_size (5 * 1024 = 5120 for NKC_80); the
                // value passed in that call is not stored.
                writeTrack();
                intrq = true;
                drq = false;
                data_pointer = 0;
            }
        }
    }

    protected int getLatch() {
        // Packs the controller flags into the value read from the latch: 0x20 head down, 0x40
        // intrq, 0x80 drq; the low five bits are always 0.
        int ret = 0;
        if (head_down) {
            ret |= 0x20;
        }
        if (intrq) {
            ret |= 0x40;
        }
        if (drq) {
            ret |= 0x80;
        }
        return ret;
    }

    protected void setLatch(int data) {
        // The low nibble selects one drive by a single bit, and zero or several bits fall back to
        // drive 0. Bit 7 picks the side, so 0x82 selects drive 1, side 1. The whole value is kept
        // in drive for the type check in runVerify.
        int drv = data & 0x0f;

        // Fetch drive number and side from the data latch
        switch (drv) {
            case 0x1:
                dind = 0;
                break;       // Drive 0
            case 0x2:
                dind = 1;
                break;       // Drive 1
            case 0x4:
                dind = 2;
                break;       // Drive 2
            case 0x8:
                dind = 3;
                break;       // Drive 3
            default:
                dind = 0;
        }
        if ((data & 0x80) != 0) side = 1;
        else side = 0;
        drive = data;
    }

    private void readAddress() {
        // Without an image, status is replaced by the not ready bit and intrq is raised at once,
        // with drq left clear.
        if (disk_files[dind] == null) {
            status = STATUS_II_NOT_READY;  //Drive not ready
            intrq = true;
            return;
        }
        // The ID field holds track, side, two fixed bytes and a 16-bit sum of those first four,
        // high byte first; track 5 on side 1 gives 5 + 1 + 1 + 3 = 10, stored as 0x00 0x0A.
        sector_data[dind][0] = (byte) track;
        sector_data[dind][1] = (byte) side;
        sector_data[dind][2] = 0x01;
        sector_data[dind][3] = 0x03;
        int crc = 0;    // Calculate CRC
        for (int i = 0; i < 4; i++) {
            crc += sector_data[dind][i];
        }
        sector_data[dind][4] = (byte) ((crc & 0xff00) >> 8);
        sector_data[dind][5] = (byte) (crc & 0xff);
        // getData then serves these six bytes from the start of the buffer.
        data_pointer = 0;
        data_size = 6;
        drq = true; // set data ready flag (can be read by z80)
    }

    /**
     * reading the sector from disk image
     */
    private void readSector() {
        RandomAccessFile file = disk_files[dind];
        if (file == null) {
            status = STATUS_I_NOT_READY | STATUS_II_BUSY;  //Drive not ready
            intrq = true;
            return;
        }
        // Linear sector index in the image, with both sides of a track stored one after the other
        // and sector numbers counted from 1. For NKC_80 (5 sectors, 2 sides, 1024 bytes), track 3,
        // side 1, sector 2 gives 3*5*2 + 5*1 + 1 = 36 and byte offset 36864.
        int sect = track * sectors_per_track[dind] * sides_per_disk[dind] + sectors_per_track[dind] * side + (sector - 1);
        try {
            file.seek(sect * sector_size[dind]);
            long pos = file.getFilePointer();
            // If the file pointer did not land on the computed offset, the method returns with drq
            // clear and status unchanged.
            if (pos != sect * sector_size[dind])
                return;
            int n = file.read(sector_data[dind], 0, sector_size[dind]);
            // A short read, as at the end of the file, sets the CRC error bit, yet the transfer
            // still starts with drq.
            if (n != sector_size[dind])
                status = STATUS_I_CRC_ERR;
            this.data_pointer = 0;
            this.data_size = sector_size[dind];
            this.drq = true;
        } catch (IOException ex) {
            System.err.println("FLO2: readSector() IOException");
            status = STATUS_II_NOT_FOUND;  // Record not found
            intrq = true;
        }

    }

    /**
     * writes sector to disk image
     */
    private void writeSector() {
        // Called by setData once the sector buffer is full; it writes at the same offset that
        // readSector computes for the current track, side and sector.
        RandomAccessFile file = disk_files[dind]; // image file for given drive dind from latch value

        if (file == null) {
            status = STATUS_II_NOT_FOUND | STATUS_II_DRQ;
            intrq = true;
            System.err.println("FLO2: writeSector() no image loaded");
            return;
        }

        int sect = track * sectors_per_track[dind] * sides_per_disk[dind] + sectors_per_track[dind] * side + (sector - 1);
        try {
            file.seek(sect * sector_size[dind]);
            file.write(sector_data[dind], 0, sector_size[dind]);
            this.data_pointer = 0;
            this.status = 0;
            this.head_down = true;
        } catch (IOException ex) {
            // The key dispatcher is turned off while the modal dialog is open and turned back on
            // after it closes.
            Controller.disableKeyDispatcher();
            JOptionPane.showMessageDialog(null, "Data could not be written to the image file. \nImage is probably writeprotected or corrupt.", "Write error", JOptionPane.ERROR_MESSAGE);
            Controller.enableKeyDispatcher();
        }

    }

    /**
     * writes track to image
     */
    private void writeTrack() {
        // Called by setData after a whole track has been gathered in track_data.
        RandomAccessFile file = disk_files[dind]; // image file for given drive dind from latch value
        if (file == null) {
            status = STATUS_II_NOT_FOUND | STATUS_II_DRQ;
            intrq = true;
            System.err.println("FLO2: writeTrack() no image loaded");
            return;
        }
        // The track is written from its first sector on, whatever the sector register holds.
        int sect = track * sectors_per_track[dind] * sides_per_disk[dind] + sectors_per_track[dind] * side;
        try {
            file.seek(sect * sector_size[dind]);
            file.write(track_data[dind], 0, sectors_per_track[dind] * sector_size[dind]);
        } catch (IOException ex) {
            Controller.disableKeyDispatcher();
            JOptionPane.showMessageDialog(null, "Data could not be written to the image file. \nImage is probably writeprotected or corrupt.", "Write error", JOptionPane.ERROR_MESSAGE);
            Controller.enableKeyDispatcher();
        }
        // These run even after a failed write, so status is cleared in both cases.
        this.data_pointer = 0;

        this.status = 0;
        this.head_down = true;
    }

    // only for debugging
    protected void dumpSector() {
        // Prints 64 rows of 16 hex bytes, the first 1024 bytes of the sector buffer, so the
        // current drive's sector size must be at least 1024, as in the NKC formats.
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 16; j++) {
                System.err.print(String.format("%02x ", sector_data[dind][((i * 16) + j)]));
            }
            System.err.println();
        }
    }

    protected void dumpSectorShort() {
        // Prints only the first 16 bytes, which fits the buffer of every format.
        for (int j = 0; j < 16; j++) {
            System.err.print(String.format("%02x ", sector_data[dind][j]));
        }
        System.err.println();
    }

    // loads disk image from file, into drive with given index
    // the format is derived from the file size
    protected void loadFile(File file, int drive) {
        // The old handle is kept so it is closed only after the new image has opened; the file is
        // opened read-only when it is not writable.
        RandomAccessFile previous = disk_files[drive];
        try {
            disk_files[drive] = new RandomAccessFile(file, file.canWrite() ? "rw" : "r");
            files[drive] = file;
            // the image that the drive held before is closed
            if (previous != null) previous.close();
        } catch (FileNotFoundException ex) {
            // Opening failed before anything was replaced, so the drive keeps its previous image
            // and geometry.
            System.err.println("FLO2: assignFileToDrive() FileNotFoundException");
            return;
        } catch (IOException ex) {
            // A failure closing the old image is only logged, and loading goes on with the new
            // one.
            System.err.println("FLO2: assignFileToDrive() IOException");
        }
        long filesize = file.length();

        // The format is looked up by exact file length; an image whose length matches no format,
        // e.g. a 400000-byte file, is treated as NKC_80.
        DiskFormat format = DiskFormat.NKC_80; // set to nkc 80 by default
        for (DiskFormat f : DiskFormat.values()) {
            if (f.getFileSize() == filesize)
                format = f;
        }
        sector_size[drive] = format.getSectorSize();
        sectors_per_track[drive] = format.getSectorsPerTrack();
        tracks_per_side[drive] = format.getTracksPerSide();
        sides_per_disk[drive] = format.getSidesPerDisk();
        if (sector_data == null)
            sector_data = new byte[DRIVE_COUNT][];
        if (track_data == null)
            track_data = new byte[DRIVE_COUNT][];

        // The buffers are reallocated on every load to fit the new format: NKC_80 gives a
        // 1024-byte sector buffer and a 5120-byte track buffer.
        sector_data[drive] = new byte[sector_size[drive]];
        track_data[drive] = new byte[sector_size[drive] * sectors_per_track[drive]];
        // The panel shows the image also when the configuration's DISK loads it.
        if (controller != null && controller.FLO2_Frame != null) {
            controller.FLO2_Frame.setToolTipText(drive, format.getDescription());
            controller.FLO2_Frame.updateDisplay();
        }
    }

    /**
     * Resolves the name against the NKCEmu folder in the user's home directory; under Path.resolve
     * an absolute name is used as it stands.
     */
    public void loadFile(String filename, int drive) {
        // Get the user's home directory
        String userHome = System.getProperty("user.home");

        // Create a Path object for the subdirectory "NKCEmu" within the user's home directory
        Path subdirectoryPath = Paths.get(userHome, "NKCEmu");

        // Create a Path object for the image file located in the subdirectory
        Path filePath = subdirectoryPath.resolve(filename);
        loadFile(filePath.toFile(), drive);
    }

    // getter method for name of the image file
    protected String getFileName(int drive) {
        // A drive counts as empty when it has no open handle, even if files still names an earlier
        // image.
        if (disk_files[drive] != null) {
            File file = files[drive];
            return (file.getName());
        } else {
            return ("<empty>");
        }
    }

    public void ejectDisk(int drive) {
        // The file handle is closed and dropped; the format arrays and buffers for that drive
        // are kept.
        try {
            if (disk_files[drive] != null) disk_files[drive].close();
        } catch (IOException ex) {
            System.err.println("FLO2: ejectDisk() IOException");
        }
        // With the handle null, readSector, writeSector and readAddress report the drive as not
        // ready or the record as not found.
        disk_files[drive] = null;
        controller.FLO2_Frame.setToolTipText(drive, "");
    }

    /**
     * helper funtion for creating image file
     * @param file  to create
     * @param format drive format
     */
    public void createImageFile(File file, DiskFormat format) {
        // Definiere die Größe der Datei
        int size = (int) format.getFileSize();

        // Erstelle ein Byte-Array mit der Größe, die von (byte) 0xe5 gefüllt ist
        byte[] byteArray = new byte[size];
        // For NKC_80 the array is 819200 bytes, and the whole image is written in one call.
        Arrays.fill(byteArray, (byte) 0xe5);

        // Schreibe den Inhalt des Byte-Arrays in die Datei
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // FileOutputStream creates the file or truncates an existing one, try-with-resources
            // closes the stream, and a failure is shown in an error dialog with the path.
            fos.write(byteArray);
            System.out.println("Neues Image " + file.getName() + " wurde gespeichert.");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "The image file could not be created:\n" + file.getPath(), "Write error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The name is taken as a path relative to the working directory unless it is absolute, unlike
     * loadFile(String), which looks in the NKCEmu folder.
     */
    protected void createImageFile(String filename, DiskFormat format) {
        File file = new File(filename);
        createImageFile(file, format);
    }
}
