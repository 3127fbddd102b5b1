#!/bin/sh
# Stand-in for the user's own batch script run.bat, which debug.AudioCapturerTest runs once for
# each pair of its train and test lists as "./run.bat <base name> <train file> <test file>"; the
# user's script is not available. It records each run in <base name>.log: the two files and
# whether they exist.
for f in "$2" "$3"; do
  if [ -e "$f" ]; then echo "$f found"; else echo "$f missing"; fi
done > "$1.log"
