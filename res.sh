#!/bin/sh
# Run by Maven before compiling: unpacks each AAR's classes into target/classes, links the app's and
# the AARs' resources with Debian's aapt 1 into target/app.ap_ (read by Robolectric), and compiles the
# libraries' R classes. The hand-written co/com/belnono/app/R.java stays.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res= pkgs=
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # aapt 1 rejects what aapt2 accepts: <id name=, a format on android: attrs, @id/ before its @+id/.
  find "$d/res" -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/"@id\//"@+id\//g' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -J gen -F app.ap_
rm gen/co/com/belnono/app/R.java
javac -nowarn -d classes $(find gen -name R.java)
