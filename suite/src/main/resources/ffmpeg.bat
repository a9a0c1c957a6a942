@echo off
rem Converts a video to an HLS playlist (.m3u8) and its .ts segments, for the phone app.
rem ffmpeg.bat INPUT PLAYLIST OUTPUT_DIR FFMPEG SKIP_TIME SIZE DRIVE [-map options...]
set "input=%~1"
set "playlist=%~2"
set "output=%~3"
set "ffmpeg=%~4"
set "skip=%~5"
set "size=%~6"
%~7
cd "%output%"
shift
shift
shift
shift
shift
shift
shift
"%ffmpeg%" -y -ss %skip% -i "%input%" %1 %2 %3 %4 -s %size% -c:v libx264 -preset ultrafast -force_key_frames "expr:gte(t,n_forced*2)" -c:a aac -f hls -hls_time 2 -hls_list_size 0 "%playlist%"
