<html><body>
<form method="post" action="/drm:DRMlogin">
<input name="login" type="email"> <input name="contrasena" type="password"> <button>Entrar</button>
</form>
</body></html>
