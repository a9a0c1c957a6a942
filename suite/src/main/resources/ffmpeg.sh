#!/bin/sh
# Converts a video to an HLS playlist (.m3u8) and its .ts segments, for the phone app.
# ffmpeg.sh OUTPUT_DIR FFMPEG INPUT [PLAYLIST [SKIP_TIME [SIZE [-map options...]]]]
out="$1"
ffmpeg="$2"
input="$3"
playlist="${4:-$(basename "$input").m3u8}"
skip="${5:-00:00:00}"
size="${6:-480x270}"
if [ $# -ge 6 ]; then shift 6; else shift $#; fi
mkdir -p "$out" && cd "$out" || exit 1
exec "$ffmpeg" -y -ss "$skip" -i "$input" "$@" -s "$size" -c:v libx264 -preset ultrafast \
	-force_key_frames "expr:gte(t,n_forced*2)" -c:a aac -f hls -hls_time 2 -hls_list_size 0 "$playlist" 2>&1
