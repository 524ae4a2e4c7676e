/*
 * Writes magic, access id, label and the length-prefixed source into a plaintext buffer, then
 * encrypts it. The envelope is magic, a 12-byte IV, then ciphertext plus tag; open checks and
 * unpacks it in the same order. The associated data ties an envelope to one scope/installation
 * pair, so it opens only with that pair and key. Temporary plaintext buffers are zeroed in finally
 * blocks, while a Profile owns its own source copy until close.
 */
package ru.obtatix.vpn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Seals the saved autostart profile with AES-GCM, bound to two UUIDs as associated data. */
final class AutoStartCrypto {
	/**
	 * MAX_ENVELOPE leaves 2048 bytes above MAX_SOURCE for the header, the two UTF strings, the IV
	 * and the tag.
	 */
	static final int MAX_SOURCE=3_145_728, MAX_ENVELOPE=3_147_776;
	/**
	 * Written both outside and inside the ciphertext, and checked at both layers.
	 */
	private static final int MAGIC=0x5A41_5331;
	static final class Profile implements AutoCloseable{
		final String accessId,label;final byte[]source;
		Profile(String identity,String name,byte[]bytes)throws IOException{
			// accessId must be a canonical UUID, and the label at most 120 chars with no control
			// characters. The bytes are cloned, so the caller's array can be wiped on its own.
			accessId=canonical(identity);if(name==null||name.length()>120||name.matches("(?s).*[\\p{Cntrl}].*"))throw invalid();if(bytes==null||bytes.length==0||bytes.length>MAX_SOURCE)throw invalid();label=name;source=bytes.clone();
		}
		@Override public void close(){Arrays.fill(source,(byte)0);}
	}
	static byte[]seal(SecretKey key,String scope,String installation,Profile profile)throws GeneralSecurityException,IOException{
		// The provider picks the IV at init. It must be 12 bytes, since open reads exactly 12
		// bytes at offset 4. writeUTF also caps each string at 65535 encoded bytes.
		byte[]plain=null;try{ByteArrayOutputStream source=new ByteArrayOutputStream();try(DataOutputStream stream=new DataOutputStream(source)){stream.writeInt(MAGIC);stream.writeUTF(profile.accessId);stream.writeUTF(profile.label);stream.writeInt(profile.source.length);stream.write(profile.source);}plain=source.toByteArray();Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.ENCRYPT_MODE,key);cipher.updateAAD(aad(scope,installation));byte[]iv=cipher.getIV();if(iv==null||iv.length!=12)throw invalid();byte[]encrypted=cipher.doFinal(plain);ByteArrayOutputStream output=new ByteArrayOutputStream();try(DataOutputStream stream=new DataOutputStream(output)){stream.writeInt(MAGIC);stream.write(iv);stream.write(encrypted);}if(output.size()>MAX_ENVELOPE)throw invalid();return output.toByteArray();}
		finally{if(plain!=null)Arrays.fill(plain,(byte)0);}
	}
	static Profile open(SecretKey key,String scope,String installation,byte[]sealed)throws GeneralSecurityException,IOException{
		// The minimum of 32 bytes is 4 magic + 12 IV + 16 tag, and the ciphertext starts at 16 =
		// 4+12. The declared length must equal the bytes left, so trailing data is rejected.
		// encodedSource can be zeroed because Profile clones it.
		if(sealed==null||sealed.length<32||sealed.length>MAX_ENVELOPE)throw invalid();byte[]iv=new byte[12];byte[]plain=null,encodedSource=null;try{DataInputStream envelope=new DataInputStream(new ByteArrayInputStream(sealed));if(envelope.readInt()!=MAGIC)throw invalid();envelope.readFully(iv);Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,key,new GCMParameterSpec(128,iv));cipher.updateAAD(aad(scope,installation));plain=cipher.doFinal(sealed,16,sealed.length-16);try(DataInputStream input=new DataInputStream(new ByteArrayInputStream(plain))){if(input.readInt()!=MAGIC)throw invalid();String id=input.readUTF(),name=input.readUTF();int length=input.readInt();if(length<=0||length>MAX_SOURCE||length!=input.available())throw invalid();encodedSource=new byte[length];input.readFully(encodedSource);return new Profile(id,name,encodedSource);}}finally{Arrays.fill(iv,(byte)0);if(plain!=null)Arrays.fill(plain,(byte)0);if(encodedSource!=null)Arrays.fill(encodedSource,(byte)0);}
	}
	private static IOException invalid(){return new IOException("Сохранённый профиль недоступен. Подключитесь вручную.");}
	/**
	 * The UUID round-trip must equal the input exactly, so uppercase text is rejected.
	 */
	private static String canonical(String value)throws IOException{try{if(value==null||!UUID.fromString(value).toString().equals(value))throw invalid();return value;}catch(IllegalArgumentException error){throw invalid();}}
	/**
	 * Changing this text or its order stops earlier envelopes from opening.
	 */
	private static byte[]aad(String scope,String installation)throws IOException{return("OBTATIX VPN autostart v1\n"+canonical(scope)+"\n"+canonical(installation)).getBytes(StandardCharsets.UTF_8);}
}
