#!/usr/bin/env bash
# Links src/main/res with the AARs' resources into target/kora.apk (Debian's aapt2), keeping the ids
# of the committed R.java, and puts the AARs' classes and their R classes into target/classes.
set -euo pipefail
cd target
rm -rf aar-x res r && mkdir -p aar-x res r classes
link=() extra=()
for aar in aar/*.aar; do
  n=$(basename "$aar" .aar) d=aar-x/$n
  unzip -q -o "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -q -o "$d/classes.jar" -d classes -x 'META-INF/*'
  extra+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ ! -d "$d/res" ] || { aapt2 compile --dir "$d/res" -o "res/$n.zip"; link+=(-R "res/$n.zip"); }
done
aapt2 compile --dir ../src/main/res -o app.zip
cat > ids.txt <<IDS
bt.kora.counter:id/webview = 0x7f0801c0
bt.kora.counter:layout/activity_main = 0x7f0b001c
bt.kora.counter:mipmap/ic_launcher = 0x7f0d0000
bt.kora.counter:string/app_name = 0x7f0f001c
bt.kora.counter:style/Theme.Kora = 0x7f100227
bt.kora.counter:xml/network_security_config = 0x7f120000
IDS
aapt2 link -o kora.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../src/main/AndroidManifest.xml "${link[@]}" -R app.zip --auto-add-overlay \
  "${extra[@]}" --java r --stable-ids ids.txt
rm r/bt/kora/counter/R.java
javac -nowarn -d classes $(find r -name R.java)
