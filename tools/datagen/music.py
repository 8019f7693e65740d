"""Silent placeholder MIDI files, one per name in ids.MUSIC (MusicPlayer opens "/" + name as
audio/midi and loops it): format 0, one track that is two beats of rest."""
import struct

from common import write_file
import ids


def silent_midi(ticks=192, division=96):
    track = b'\x00\xff\x51\x03\x07\xa1\x20'                      # tempo 120 bpm
    track += bytes((0x81, ticks - 128)) if ticks >= 128 else bytes((ticks,))
    track += b'\xff\x2f\x00'                                      # end of track after the rest
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, division)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main(out_dir):
    for name in ids.MUSIC:
        write_file(out_dir, name, silent_midi())
