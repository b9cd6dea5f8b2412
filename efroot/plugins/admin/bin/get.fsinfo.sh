#!/bin/sh
# Statistics (com.ef.statistics.resources.FileSystem): the space used under a folder and the use of
# the file system holding it, printed as Java properties.
# Usage: get.fsinfo.sh <folder>
p="$1"
echo "FS_PATH_USED_SIZE=$(du -sb "$p" 2>/dev/null | cut -f1)"
df -P -B1 "$p" | awk 'NR==2 { print "FS_MOUNT_POINT=" $6; print "FS_USED_SIZE=" $3; print "FS_AVAIL_SIZE=" $4 }'
df -P -i "$p" | awk 'NR==2 { print "FS_USED_INODES=" $3; print "FS_AVAIL_INODES=" $4 }'
